/*
 * Holds an immutable brush: an ARGB color that defaults to opaque black, a size in millimetres,
 * and optional line-width settings whose presence marks it variable-width.
 */
package com.dallero.blackboard.sync.inking

import com.dallero.blackboard.sync.rendering.LineWidthSettings

data class Brush(val color: Int = 0xFF000000.toInt(),
                 private val mmSize: Float = 1f,
                 val lineWidth: LineWidthSettings? = null) : IBrush {
    override fun color(): Int = color
    override fun mmSize(): Float = mmSize
    override fun isVariableWidth(): Boolean = lineWidth != null

    companion object {
        const val DEFAULT_ID = "br0"
    }
}
