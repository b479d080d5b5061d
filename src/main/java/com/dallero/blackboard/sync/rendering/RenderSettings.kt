/*
 * Holds the size, pen and colour settings used for rendering, as a serializable data class so it
 * can be copied or passed whole. Every field except width and height has a default from the
 * companion. fromInkFile builds a profile from an ink source, taking only the display size from it
 * and keeping the other defaults.
 */
package com.dallero.blackboard.sync.rendering

import android.graphics.Color
import com.dallero.blackboard.sync.inking.IInkData
import java.io.Serializable

/** Data class for rendering settings */
data class RenderSettings(
        val width: Int,
        val height: Int,
        val pressureThreshold: Int = DEFAULT_PRESSURE_THRESH,
        val strokeWidthModifier: Int = DEFAULT_STROKE_WIDTH_MOD,
        val color: Int = DEFAULT_INK_COLOR,
        val backgroundColor: Int = DEFAULT_BACK_COLOR,
        val template: BlackboardTemplates = DEFAULT_TEMPLATE
) : Serializable {
    companion object {
        /**
         * A plain val rather than const, because const only accepts primitives and strings.
         */
        val DEFAULT_TEMPLATE: BlackboardTemplates = BlackboardTemplates.None
        const val DEFAULT_PRESSURE_THRESH = 0
        const val DEFAULT_STROKE_WIDTH_MOD = 2
        const val DEFAULT_INK_COLOR = Color.BLACK
        const val DEFAULT_BACK_COLOR = Color.WHITE

        /** Constructs a default settings profile that uses the display size found within the ink file. */
        fun fromInkFile(ink: IInkData) = RenderSettings(
                width = ink.pxDisplayWidth(),
                height = ink.pxDisplayHeight()
        )
    }
}
