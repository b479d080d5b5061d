/*
 * Overlay that fills a KDIQuad, scaled down by scale, in translucent primary color when it is
 * convex and in translucent red otherwise; isValidQuad holds the outcome of the last draw.
 */
package com.dallero.blackboard.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.dallero.blackboard.R
import com.dallero.blackboard.model.KDIQuad

class GlimmerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    View(context, attrs, defStyleAttr) {

    var quad: KDIQuad? = null
        set(value) {
            field = value
            this.invalidate()
        }
    /**
     * Quad coordinates are divided by this, so scale 2 draws (400, 200) at (200, 100); changing it
     * does not trigger a redraw.
     */
    var scale: Float = 1f

    var isValidQuad = true
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        this.quad?.let {
            val paint = Paint()
            if (isQuadConvex(it)) {
                this.isValidQuad = true
                paint.color = ContextCompat.getColor(
                    this.context,
                    R.color.colorPrimaryTransparent
                )
            } else {
                this.isValidQuad = false
                paint.color = ContextCompat.getColor(
                    this.context,
                    R.color.colorRedTransparent
                )
            }
            paint.style = Paint.Style.FILL
            val path = Path()
            path.moveTo(it.topLeft.x/scale, it.topLeft.y/scale)
            path.lineTo(it.topRight.x/scale, it.topRight.y/scale)
            path.lineTo(it.bottomRight.x/scale, it.bottomRight.y/scale)
            path.lineTo(it.bottomLeft.x/scale, it.bottomLeft.y/scale)

            path.lineTo(it.topLeft.x/scale, it.topLeft.y/scale)
            canvas!!.drawPath(path, paint)
        }

    }

    /**
     * Determines if points of a quad (with four points in
     * sequence) represent a convex quad or not.
     *
     * @return returns true if the points are convex, false if concave
     */
    private fun isQuadConvex(pts: KDIQuad) : Boolean {
        // v1 is the diagonal from topLeft to bottomRight and v2 the one from bottomLeft to
        // topRight; the quad counts as convex when these diagonals cross.
        val v1X = pts.bottomRight.x - pts.topLeft.x
        val v1Y = pts.bottomRight.y - pts.topLeft.y
        val v2X = pts.topRight.x - pts.bottomLeft.x
        val v2Y = pts.topRight.y - pts.bottomLeft.y
        val zcrossmain = v1X * v2Y - v1Y * v2X;

        // Parallel diagonals are accepted as convex.
        if(zcrossmain == 0) {
            return true
        }
        val firstdir = (zcrossmain > 0)

        // Vector from the bottom-left corner to the top-left corner
        val v3X = pts.topLeft.x - pts.bottomLeft.x
        val v3Y = pts.topLeft.y - pts.bottomLeft.y

        // Compare the handedness of each diagonal's cross product with that vector
        val zcross1 = v1X * v3Y - v1Y * v3X
        // zcross1/zcrossmain and zcross2/zcrossmain are the positions of the crossing along v2 and
        // along v1; a negative fraction means the diagonals do not meet.
        if((zcross1 < 0) == firstdir) {
            return false
        }
        val zcross2 = v2X * v3Y - v2Y * v3X
        if((zcross2 < 0) == firstdir) {
            return false
        }

        // Neither fraction may exceed one. Example: the square (0,0), (10,0), (10,10), (0,10)
        // gives zcrossmain -200 and both cross products -100, so both fractions are 0.5 and the
        // quad is convex.
        return (zcross1 > zcrossmain) != firstdir && (zcross2 > zcrossmain) != firstdir
    }
}
