/*
 * Holds the ordered points of one pen trace with the brush it was drawn with. The constructor's
 * points go through add one at a time, and points() returns the backing list itself, so later adds
 * show through it.
 */
package com.dallero.blackboard.sync.inking

open class Trace(
    points: Collection<IPoint> = emptyList(),
    private val brush: Brush = Brush()
) : ITrace {
    protected val _points: MutableList<IPoint> = mutableListOf()

    init {
        add(points)
    }

    override fun color(): Int {
        return brush.color
    }

    override fun brush(): Brush {
        return brush
    }

    override fun get(index: Int) = _points[index]

    override fun points(): List<IPoint> {
        return _points
    }

    override fun size(): Int = _points.size

    override fun iterator(): Iterator<IPoint> {
        return _points.iterator()
    }

    override fun add(p: IPoint) = _points.add(p)

    override fun add(p: Collection<IPoint>) = p.forEach { add(it) }
}
