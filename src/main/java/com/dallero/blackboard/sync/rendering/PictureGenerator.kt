package com.dallero.blackboard.sync.rendering

import android.graphics.Picture

import com.dallero.blackboard.sync.inking.IRenderInk
import com.dallero.blackboard.sync.util.TaskForResult

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.Collections
import java.util.WeakHashMap

/**
 * Handles generation and caching for requested picture renders
 * */
class PictureGenerator: TaskForResult<Triple<IRenderInk, Boolean, LineWidthSettings>, Picture>() {

    companion object {
        private const val PIC_CACHE_SIZE = 10

        private val TAG: String = PictureGenerator::class.java.simpleName

        /**
         * Shared by all instances and holds at most 10 pictures.
         */
        internal val picCache = PictureCache(PIC_CACHE_SIZE)

        /**
         * Keeps weak refs of the picture pipelines by ink. Synchronized, since modify writes it
         * from an io thread and saves update it from background threads.
         * */
        internal val picMap: MutableMap<IRenderInk, PublishSubject<Picture>> = Collections.synchronizedMap(WeakHashMap())

        /**
         * Keeps weak refs of the render params of each ink with a pipeline
         * */
        internal val inkMap: MutableMap<IRenderInk, Pair<Boolean, LineWidthSettings>> = Collections.synchronizedMap(WeakHashMap())

    }

    override fun doInBackground(param: Triple<IRenderInk, Boolean, LineWidthSettings>): Picture {
        return picCache.get(param)
    }

    /**
     * Returns a subject that also receives later renders of the ink made by [modify]
     * */
    fun generate(ink: IRenderInk, onlyInk: Boolean): Observable<Picture> {
        // There is one subject per ink. Its render params are stored only on the ink's first
        // request.
        val picSrc = picMap[ink] ?: PublishSubject.create<Picture>().apply {
            picMap[ink] = this
            inkMap[ink] = onlyInk to ink.lineWidth()
        }
        this.onComplete { picSrc.onNext(it) }

        // Renders with the ink's current lineWidth(), not the settings stored by modify.
        execute(Triple(ink, onlyInk, ink.lineWidth()))

        return picSrc
    }

    /**
     * Re-renders the ink with new line width settings and pushes the result to its subject
     * */
    fun modify(ink: IRenderInk, lineWidthSettings: LineWidthSettings) {
        // Does nothing for inks never passed to generate. It renders off the caller thread. The
        // stored settings change only once the picture exists, so until then blockingGet(ink)
        // keeps using the previous settings.
        inkMap[ink]?.let { inkDat ->
            Observable.just(Triple(ink, inkDat.first, lineWidthSettings))
                .observeOn(Schedulers.io())
                .map {
                    picCache.get(it)
                }
                .subscribe {
                    inkMap[ink] = inkDat.first to lineWidthSettings
                    picMap[ink]?.onNext(it)
                }
        }

    }

    /**
     * Moves the cache entries of the old ink to the new one
     *
     * Re-renders the subject only if both entries existed
     * */
    internal fun update(old: IRenderInk?, new: IRenderInk) {

        val subject = picMap[old]?.also {
            picMap.remove(old)
            picMap[new] = it
        }

        val params = inkMap[old]?.also { inkDat ->
            inkMap.remove(old)
            inkMap[new] = inkDat
        }

        // The cache key holds the new ink, so modify renders it afresh on a miss.
        if (subject != null && params != null) {
            modify(new, params.second)
        }
    }

    /**
     * On a cache miss this renders on the calling thread.
     */
    fun blockingGet(ink: IRenderInk, onlyInk: Boolean, lineWidthSettings: LineWidthSettings): Picture {
        return picCache.get(Triple(ink, onlyInk, lineWidthSettings))
    }

    /**
     * Returns null when the ink has no pipeline.
     */
    fun blockingGet(ink: IRenderInk): Picture? {
        return inkMap[ink]?.let {
            picCache.get(Triple(ink, it.first, it.second))
        }
    }

}
