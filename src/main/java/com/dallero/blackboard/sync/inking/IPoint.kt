package com.dallero.blackboard.sync.inking

/**
 * An immutable point with Long time
 */
interface IPoint {
    val x: Int
    val y: Int
    val f: Int
    val t: Long

    /**
     * These allow destructuring in the order x, y, f, t, for example val (x, y, f, t) = point.
     */
    operator fun component1(): Int = x
    operator fun component2(): Int = y
    operator fun component3(): Int = f
    operator fun component4(): Long = t
}
