package com.dallero.blackboard.sync.util

import android.graphics.RectF

/**
 * Page sizes chain NCode to millimeters to inches to points. Example: 1000 NCode = 2.37 mm ≈
 * 0.0933 in ≈ 6.72 pt.
 */
object Dim {
    /**
     * Get rectangle of page based on paper dimensions
     *
     * @param ncWidth Page Width in NCode pixels
     * @param ncHeight Page Height in NCode pixels
     *
     * @return RectF the rect of the page based on the dimensions
     */
    fun pageFromNCode(ncWidth: Int, ncHeight: Int) = RectF(
            0F,
            0F,
            psFromIn(inFromMm(mmFromNCode(ncWidth))).toFloat(),
            psFromIn(inFromMm(mmFromNCode(ncHeight))).toFloat()
    )
    /**
     * Convert NCode pixels to millimeters
     *
     * @param ncW Width in NCode pixels
     *
     * @return The width in millimeters
     */
    fun mmFromNCode(ncW: Int) = 2.37 * ncW / 1000

    /**
     * Convert Millimeters to inches
     *
     * @param mmX Millimeters
     *
     * @return Value of millimeters in inches
     */
    fun inFromMm(mmX: Double) = mmX / 25.4

    /**
     * Convert Inches to points
     *
     * @param inX Inches
     *
     * @return Value of inches in points
     */
    fun psFromIn(inX: Double) = inX * 72

    /**
     * Convert pixels to millimeters by proportion of the full widths
     */
    fun mmFromPx(pxX: Number, pxW: Number, mmW: Number) = pxX.toDouble() * mmW.toDouble() / pxW.toDouble()

    /**
     * Convert millimeters to pixels by proportion of the full widths
     */
    fun pxFromMm(mmX: Number, mmW: Number, pxW: Number) = mmX.toDouble() * pxW.toDouble() / mmW.toDouble()
    /**
     * Scales by 1000 and truncates toward zero, so 1.2345 gives 1234. rawPenFromNCode(1234)
     * returns 1.234, losing the dropped fraction.
     */
    fun ncFromRawPen(rawNcX: Float) = (rawNcX * 1000).toInt()
    fun rawPenFromNCode(rawNcX: Int) = rawNcX.toFloat() / 1000
}
