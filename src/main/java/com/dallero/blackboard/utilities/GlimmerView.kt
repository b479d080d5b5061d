/*
 * Draws a translucent four-sided shape from a quad's corners, dividing each coordinate by scale.
 * Assigning quad redraws the view. Each draw checks whether the quad's diagonals cross, colours
 * the shape primary or red accordingly, and stores the result in isValidQuad.
 */
package com.dallero.blackboard.utilities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.dallero.blackboard.R
import com.dallero.blackboard.model.KDIQuad

class GlimmerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): View(context, attrs, defStyleAttr) {



    /**
     * Quad coordinates are divided by this, so a corner at x 800 with scale 4 is drawn at 200.
     */
    var scale = 1f
    var quad: KDIQuad? =  null
        set(value)  {
            field = value
            invalidate()
        }

    /**
     * This is updated only while drawing a non-null quad, so it keeps its last value, true at
     * first, until the next draw.
     */
    var isValidQuad = true

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas?) {

        super.onDraw(canvas)



        if (quad != null) {

            val colorPaint = Paint()
            if (isQuadConvex(quad!!)) {
                isValidQuad = true
                colorPaint.color = resources.getColor(R.color.colorPrimaryTransparent)
            } else {
                isValidQuad = false
                colorPaint.color = resources.getColor(R.color.colorRedTransparent)

            }

            colorPaint.style = Paint.Style.FILL

            val path = Path()
            path.moveTo(quad!!.topLeft.x /scale, quad!!.topLeft.y /scale)
            path.lineTo(quad!!.topRight.x /scale, quad!!.topRight.y/ scale)
            path.lineTo(quad!!.bottomRight.x/ scale, quad!!.bottomRight.y /scale)
            path.lineTo(quad!!.bottomLeft.x/scale, quad!!.bottomLeft.y/scale)
            // The path returns to the top-left corner to close the shape.
            path.lineTo(quad!!.topLeft.x/scale, quad!!.topLeft.y/scale)
            canvas!!.drawPath(path, colorPaint)
        }
    }

    // The quad counts as convex when its two diagonals intersect (or are parallel).
    private fun isQuadConvex(quad: KDIQuad): Boolean {

        // These are the diagonal vectors top-left to bottom-right and bottom-left to top-right.
        val s10_x: Int = quad.bottomRight.x - quad.topLeft.x
        val s10_y: Int = quad.bottomRight.y - quad.topLeft.y
        val s32_x: Int = quad.topRight.x - quad.bottomLeft.x
        val s32_y: Int = quad.topRight.y- quad.bottomLeft.y
        // d is their cross product. Zero means the diagonals are parallel, which is treated as
        // convex.
        val d: Int = s10_x * s32_y - s32_x * s10_y
        var denomPositive = false
        if (d == 0) return true
        if (d > 0) denomPositive = true

        val s02_x: Int = quad.topLeft.x - quad.bottomLeft.x
        val s02_y: Int = quad.topLeft.y - quad.bottomLeft.y
        val s_numer: Int = s10_x * s02_y - s10_y * s02_x
        // s_numer and t_numer are intersection parameters scaled by d, and each must share d's
        // sign. For corners (0,0), (10,0), (10,10), (0,10), d is -200 and both numerators are
        // -100.
        if (s_numer < 0 == denomPositive) return false

        val t_numer: Int = s32_x * s02_y - s32_y * s02_x
        if (t_numer < 0 == denomPositive) return false

        // Each numerator must also not pass d in magnitude, keeping the crossing on both segments;
        // the example's -100 is half of -200, so the diagonals meet at their midpoints.
        return !(s_numer > d == denomPositive || t_numer > d == denomPositive)
    }

}
