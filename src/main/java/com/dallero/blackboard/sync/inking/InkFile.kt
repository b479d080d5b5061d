package com.dallero.blackboard.sync.inking

import com.dallero.blackboard.sync.rendering.LineWidthSettings

import java.io.File

class InkFile (
    private val width: Int,
    private val height: Int,
    fileTraces: Collection<ITrace>,
    private val brushes: Map<String, IBrush>,
    private val lineWidth: LineWidthSettings
) : IRenderInk {
    /**
     * toList copies the collection, so later changes to the passed collection don't show here. The
     * ITrace objects themselves are shared, not copied.
     */
    private val traceList = fileTraces.toList()
    fun getTraces() = traceList


    override fun ncWidth(): Int = width
    override fun ncHeight(): Int = height
    override fun traces() = traceList
    override fun brushes() = brushes
    override fun lookupBrush(id: String): IBrush? = brushes[id]
    override fun lineWidth() = lineWidth

    companion object {
        /**
         * Read an [InkFile] out of a [File] Using a [MutableInkFile].
         * This does not use the [InkLoader] cache.
         */
        fun parse(inkStream: File): InkFile = MutableInkFile(inkStream).let {
            fromMutableInk(it)
        }

        /**
         * Convert an [IMutableInk] into an immutable [InkFile]
         */
        fun fromMutableInk(ink: IMutableInk): InkFile = InkFile(
            ink.ncWidth(),
            ink.ncHeight(),
            ink.traces(),
            ink.brushes(),
            ink.lineWidth()
        )

        /**
         * Rotate an [IInkData] in the counterclockwise direction by
         * 90 degrees.
         */
        fun rotateCcwBy90(inInk: IInkData): InkFile
        {
            val traces = mutableListOf<ITrace>()

            for (trace in inInk.traces()) {
                traces.add(Trace().apply {
                    // Maps (x, y) to (y, width - x). With width 100, (10, 30) becomes (30, 90).
                    // The old height becomes the new width, as the return below shows.
                    trace.forEach {
                        // Rotate by 90 degrees CCW
                        add(Point(it.y, inInk.ncWidth() - it.x, it.f, it.t))
                    }
                })
            }

            // Invert the width and height
            return InkFile(inInk.ncHeight(), inInk.ncWidth(), traces, inInk.brushes(), inInk.lineWidth())
        }
    }
}
