/*
 * Loads the bundled demo.ink asset through MutableInkFile and converts it with
 * InkFile.fromMutableInk. It returns that ink paired with the bitmap InkToBitmap builds from it,
 * with the flag set to false.
 */
package com.dallero.blackboard.sync.rendering

import android.content.res.AssetManager
import android.graphics.Bitmap

import com.dallero.blackboard.sync.inking.IRenderInk
import com.dallero.blackboard.sync.inking.InkFile
import com.dallero.blackboard.sync.inking.MutableInkFile

/**
 * The asset read blocks, and getDemoInk does it on the calling thread.
 */
@Suppress("BlockingMethodInNonBlockingContext")
class DemoInk() {
    fun getDemoInk(assets: AssetManager): Pair<IRenderInk, Bitmap> {
        return assets.open("demo.ink").let{ stream ->
            MutableInkFile(stream).let{ mutableInk ->
                InkFile.fromMutableInk(mutableInk).let{ inkFile ->
                    Pair(inkFile, InkToBitmap(inkFile, false))
                }
            }
        }
    }
}
