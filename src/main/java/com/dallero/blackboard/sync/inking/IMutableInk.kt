package com.dallero.blackboard.sync.inking

import com.dallero.blackboard.sync.rendering.LineWidthSettings

/**
 * A writable ink source
 */
interface IMutableInk : IInkData {
    /**
     * Every parameter defaults to null, so callers can name only the limits and resolutions they
     * pass.
     */
    fun modifyContext(xMax: Int? = null,
                      yMax: Int? = null,
                      fMax: Int? = null,
                      xRes: Int? = null,
                      yRes: Int? = null,
                      fRes: Int? = null
    )
    fun modifyLineWidth(lineWidthSettings: LineWidthSettings)

    /**
     * Is there ink waiting to be saved?
     */
    val isDirty: Boolean

    /**
     * Signals that the current version of the ink has been written to disk.
     */
    fun clearPendingTraces()

    /**
     * Append [other] to this ink file.
     */
    fun append(other: IInkData)

    /**
     * Append a single trace
     * @return the resulting [ITrace].
     */
    fun addTrace(trace: ITrace): ITrace

    /**
     * Undo the latest trace
     * @return the removed [ITrace] or `null` if there are no traces to remove.
     */
    fun undo(): ITrace?
}
