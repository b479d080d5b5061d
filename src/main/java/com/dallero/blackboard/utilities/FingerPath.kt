/*
 * Holds one drawn stroke: its color, width, path geometry, drawing mode, and whether the stroke is
 * finished.
 */
package com.dallero.blackboard.utilities

import android.graphics.Path
import com.dallero.blackboard.views.DrawingInkView

data class FingerPath(
        var color: Int,
        var strokeWidth: Int,
        var path: Path,
        var drawingMode: DrawingInkView.MODE,
        var pathComplete: Boolean
)
