/*
 * Describes ink content. The default display height scales the fixed 395-pixel width by
 * ncHeight/ncWidth using integer arithmetic.
 */
package com.dallero.blackboard.sync.inking

import com.dallero.blackboard.sync.rendering.LineWidthSettings

interface IInkData {
    fun pxDisplayWidth() = 395
    fun pxDisplayHeight() = pxDisplayWidth() * ncHeight() / ncWidth()
    fun ncHeight(): Int
    fun ncWidth(): Int
    fun traces(): List<ITrace>
    fun lineWidth() = LineWidthSettings(1.0, false, false)
    fun lookupBrush(id: String): IBrush?
    fun brushes(): Map<String, IBrush>
}
