@file:JvmName("UtilitiesKt")

package com.dallero.blackboard.utilities

import android.graphics.RectF

// scales this rectangle to fit into bound, keeping the aspect ratio and centering it
fun RectF.fitInto(bound: RectF): RectF {
    // The smaller ratio makes both sides fit, e.g. 200x100 into 100x100 gives (0, 25, 100, 75),
    // relative to bound's origin.
    val scale = Math.min(bound.width() / width(), bound.height() / height())
    val scaleWidth = width() * scale
    val scaleHeight = height() * scale
    val dx = (bound.width() - scaleWidth) / 2
    val dy = (bound.height() - scaleHeight) / 2
    return RectF(dx, dy, scaleWidth + dx, scaleHeight + dy)
}
