/*
 * A mutable sequence of points with a brush and color, readable by index or iteration.
 */
package com.dallero.blackboard.sync.inking

/**
 * A writable trace
 */
interface ITrace : Iterable<IPoint> {
    fun size(): Int

    fun add(p: IPoint) : Boolean

    fun add(p: Collection<IPoint>)

    operator fun get(index: Int): IPoint

    fun brush(): Brush

    fun color(): Int

    fun points(): List<IPoint>
}
