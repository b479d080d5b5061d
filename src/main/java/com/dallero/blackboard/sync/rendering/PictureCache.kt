package com.dallero.blackboard.sync.rendering

import android.graphics.Picture
import android.util.LruCache

import com.dallero.blackboard.sync.inking.IRenderInk

/**
 * LRU cache that renders a missing picture on demand
 * */
class PictureCache(maxSize: Int): LruCache<Triple<IRenderInk, Boolean, LineWidthSettings>, Picture>(maxSize) {

    /**
     * LruCache.get calls this on a miss. maxSize counts entries, because sizeOf is not overridden.
     */
    override fun create(key: Triple<IRenderInk, Boolean, LineWidthSettings>): Picture {
        return InkToPicture(key.first, key.second, key.third)
    }
}
