/*
 * Loads ink files for rendering, opens files or ink data for editing, and saves edited ink, with
 * blocking and Rx variants for each. The path overloads wrap the string in a File.
 */
package com.dallero.blackboard.sync.inking

import io.reactivex.Completable
import io.reactivex.Observable
import java.io.File

interface IInkLoader {
    val mutableInk: IMutableInk

    fun load(inkSource: File): IRenderInk
    fun loadAsync(inkSource: File): Observable<IRenderInk>

    fun load(path: String) = load(File(path))
    fun loadAsync(path: String) = loadAsync(File(path))

    fun edit(inkSource: IInkData): IMutableInk
    fun edit(inkSource: File): IMutableInk
    fun editAsync(inkSource: IInkData): Observable<IMutableInk>
    fun editAsync(inkSource: File): Observable<IMutableInk>

    fun editAsync(path: String) = editAsync(File(path))

    fun save(dest: File, inkData: IMutableInk)
    fun saveAsync(dest: File, inkData: IMutableInk): Completable
    fun watch(ink: IInkData): Observable<IRenderInk>
}
