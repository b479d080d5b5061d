package com.dallero.blackboard.sync.inking

/**
 * One sampled ink point: x and y in ink space, f the pressure, t the time in ms.
 */
data class Point(
    override val x: Int,
    override val y: Int,
    override val f: Int,
    override val t: Long
) : IPoint
