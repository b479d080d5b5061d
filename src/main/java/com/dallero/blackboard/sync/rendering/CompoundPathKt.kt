@file:JvmName("CompoundPathKt")

package com.dallero.blackboard.sync.rendering

import android.graphics.Canvas

/**
 * Segments draw in insertion order, so later segments paint over overlapping earlier ones.
 */
fun Canvas.drawCompoundPath(cp: CompoundPath) {
    cp.forEach {
        drawPath(it.first, it.second)
    }
}
