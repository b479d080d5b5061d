package com.dallero.blackboard.sync.inking

import android.util.LruCache

import com.dallero.blackboard.sync.rendering.PictureGenerator

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.io.File
import java.io.FileNotFoundException
import java.util.WeakHashMap

/**
 * A loader for [IInkData]
 */
class InkLoader : IInkLoader {

    /**
     * The lookup order is rendered cache, then mutable cache, then disk. The absolute path is the
     * key, so different relative paths to one file share an entry.
     */
    override fun load(inkSource: File): IRenderInk {
        val key = inkSource.absolutePath

        // Check to see if we already have converted this ink source, and return
        // the transformed version instead.
        _inkFileCache[key]?.apply { return this }

        // Fetch cached mutable ink or read it from disk.
        val mutIn = _mutableInkCache[key]
            ?: MutableInkFile(inkSource).apply {
                _mutableInkCache.put(key, this)
            }

        // Construct the actual ink data, and store it in the cache
        val inkFile = InkFile.fromMutableInk(mutIn).apply {
            _inkFileCache.put(inkSource.absolutePath, this)
        }

        // Update the path map with the fact that [inkSource] produces the returned [IRenderInk].
        _pathMap[inkFile] = inkSource.absolutePath

        // The same InkFile instance is returned each time while it stays cached. This keeps
        // _pathMap lookups working, because the map holds this exact object.
        return inkFile
    }

    /**
     * Returns the cached mutable ink when present. Otherwise it reads from disk and caches the
     * result.
     */
    override fun edit(inkSource: File): IMutableInk
            = _mutableInkCache[inkSource.absolutePath] ?: MutableInkFile(inkSource).apply {
        _mutableInkCache.put(inkSource.absolutePath, this)
    }

    /**
     * Mutable ink is returned as is. Other ink must appear in _pathMap, which load fills in;
     * anything else throws FileNotFoundException.
     */
    override fun edit(inkSource: IInkData): IMutableInk
            = inkSource as? IMutableInk ?: (_pathMap[inkSource]?.let {
                // The ink source *should* have an associated file.
                _mutableInkCache[it] ?: MutableInkFile(File(it)).apply {
                    _mutableInkCache.put(it, this)
                }
            } ?: throw FileNotFoundException("No ink file available."))

    /**
     * Ink that isn't a MutableInkFile is copied only for writing. The caches still store the
     * original inkData.
     */
    override fun save(dest: File, inkData: IMutableInk) {
        val mutable = (inkData as? MutableInkFile)
            ?: MutableInkFile().apply {
                // We got an [IMutableInk] that isn't a [MutableInkFile],
                // so copy it into a [MutableInkFile] that can be written.
                append(inkData)
            }

        // Write the file to disk
        mutable.save(dest)

        // Update the cache.
        val key = dest.absolutePath
        // This runs after the write, so if save throws, the caches keep their old entries.
        _mutableInkCache.remove(key)
        // The previous rendered ink is kept so PictureGenerator can update from it.
        val oldInk = _inkFileCache.remove(key)
        _mutableInkCache.put(key, inkData)
        // This is a fresh snapshot, so observers of the rendered ink receive a new object.
        val inkFile = InkFile.fromMutableInk(inkData).apply {
            _inkFileCache.put(key, this)
        }
        // load returns this cached ink, so edit and watch must find its path.
        _pathMap[inkFile] = key
        // Alert any local observers of the change
        _mutObservers[key]?.onNext(inkData)
        _inkObservers[key]?.onNext(inkFile)
        // Update any associated rendered picture.
        PictureGenerator().update(oldInk, inkFile)
    }

    /**
     * These maps live in the companion, so every InkLoader instance shares the same caches and
     * observers.
     */
    companion object {
        /**
         * Each LruCache holds at most this many entries.
         */
        private const val CACHE_SIZE = 15

        // Cache the last loaded/edited ink files.
        private val _inkFileCache = LruCache<String, IRenderInk>(CACHE_SIZE)
        private val _mutableInkCache = LruCache<String, IMutableInk>(CACHE_SIZE)

        // Map each loaded ink to the path of the file it was read from.
        private val _pathMap = WeakHashMap<IInkData, String>()

        // Subjects for observers of rendered ink, keyed by path.
        private val _inkObservers = HashMap<String, BehaviorSubject<IRenderInk>>()

        // Subjects for observers of mutable ink, keyed by path.
        private val _mutObservers = HashMap<String, BehaviorSubject<IMutableInk>>()
    }

    /**
     * Each read returns a new, empty MutableInkFile. It has no path and is not cached.
     */
    override val mutableInk: IMutableInk
        get() = MutableInkFile()

    /**
     * [subject] as a stream that takes it out of [map] once its last observer is gone.
     */
    private fun <T> leavesMapUnobserved(map: HashMap<String, BehaviorSubject<T>>, key: String, subject: BehaviorSubject<T>): Observable<T> =
        subject.doFinally { if (!subject.hasObservers() && map[key] === subject) map.remove(key) }

    /**
     * Only ink with a _pathMap entry can be watched. The lookup runs at call time, so unknown ink
     * throws here and not through the Observable.
     */
    override fun watch(ink: IInkData): Observable<IRenderInk> {
        val path = _pathMap[ink] ?: throw FileNotFoundException("No ink file available.")
        return _inkObservers.getOrPut(path) {
            BehaviorSubject.create<IRenderInk>().apply {
                _inkFileCache[path]?.apply {
                    onNext(this)
                }
            }
        }.let { leavesMapUnobserved(_inkObservers, path, it) }
    }

    /**
     * An existing subject is reused. Otherwise the load runs on the io scheduler and the result
     * arrives on the main thread. BehaviorSubject replays the latest ink to late subscribers.
     */
    override fun loadAsync(inkSource: File): Observable<IRenderInk> {
        val key = inkSource.absolutePath
        return (_inkObservers[key] ?: BehaviorSubject.create<IRenderInk>().also { subject ->
            Observable.just(key)
                .subscribeOn(Schedulers.io())
                .map {
                    load(it)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ ink ->
                    // Register the subject once the ink has been loaded.
                    _inkObservers[key] = subject
                    subject.onNext(ink)
                }, subject::onError)
        }).let { leavesMapUnobserved(_inkObservers, key, it) }
    }

    override fun editAsync(inkSource: IInkData): Observable<IMutableInk> {
        // This lookup is synchronous, so unknown ink throws before any Observable is returned.
        val path = _pathMap[inkSource] ?: throw FileNotFoundException("No ink file available.")
        return editAsync(path)
    }

    override fun editAsync(inkSource: File): Observable<IMutableInk> {
        val key = inkSource.absolutePath
        return (_mutObservers[key] ?: BehaviorSubject.create<IMutableInk>().also { subject ->
            Observable.just(inkSource)
                .subscribeOn(Schedulers.io())
                .map {
                    edit(it)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ ink ->
                    // Register the subject once the ink has been loaded.
                    _mutObservers[key] = subject
                    subject.onNext(ink)
                }, subject::onError)
        }).let { leavesMapUnobserved(_mutObservers, key, it) }
    }

    /**
     * Starting from complete() with subscribeOn makes save run on the io scheduler. Completion is
     * then observed on the main thread.
     */
    override fun saveAsync(dest: File, inkData: IMutableInk): Completable
            = Completable.complete()
            .subscribeOn(Schedulers.io())
            .andThen(Completable.fromAction {
                save(dest, inkData)
            })
            .observeOn(AndroidSchedulers.mainThread())
}
