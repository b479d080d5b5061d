/*
 * Groups path-and-paint pairs so that segments with different paints stay together as one object,
 * which drawCompoundPath then draws in insertion order.
 */
package com.dallero.blackboard.sync.rendering

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

data class CompoundPath(val segments: MutableList<Pair<Path, Paint>>): Iterable<Pair<Path, Paint>> {
    constructor(vararg segs: Pair<Path, Paint>) : this(segs.toMutableList())

    constructor(path: Path, paint: Paint) : this(Pair(path, paint))

    fun add(path: Path, paint: Paint) = add(Pair(path, paint))

    fun add(seg: Pair<Path, Paint>) = segments.add(seg)

    override fun iterator() = segments.iterator()
}

/**
 * Draws each segment with its own Paint in list order, so later segments paint over earlier ones.
 */
fun Canvas.drawCompoundPath(cp: CompoundPath) {
    cp.forEach {
        drawPath(it.first, it.second)
    }
}
