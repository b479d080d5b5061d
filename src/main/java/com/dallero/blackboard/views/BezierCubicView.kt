package com.dallero.blackboard.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * BezierCubicView manages four DraggableViews that represent the control points of a cubic curve
 *
 * BezierCubicView tracks how the 4 DraggableViews move and draws the curve through them.
 */
class BezierCubicView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attrs, defStyleAttr) {
    internal val ctrlPts = Array(4) { PointF(0f, 0f) }

    init {
        // A ViewGroup skips onDraw unless told otherwise, and the curve is drawn there.
        setWillNotDraw(false)
    }
    var setOnCubicChanged : (ctrlPts: Array<PointF>) -> Unit = {}

    private val curveLine = Paint().apply {
        this.color = Color.BLACK
        this.strokeWidth = 2f
        this.strokeJoin = Paint.Join.ROUND
        this.strokeCap = Paint.Cap.ROUND
        this.style = Paint.Style.STROKE
        this.isAntiAlias = true
    }

    internal fun onCubicChanged() {
        // Reports each point as a fraction of the view size, e.g. (200, 150) in a 400x300 view
        // becomes (0.5, 0.5).
        this.setOnCubicChanged(this.ctrlPts.map{
            PointF(it.x/this.width, it.y/this.height)
        }.toTypedArray())
    }
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Layout fails unless there are exactly four children and every one is a DraggableView.
        if (this.childCount != 4) {
            throw Exception("Only views should be 4 DraggableViews")
        }
        // Child order sets the curve: child 0 is the start, 1 and 2 are the controls, and 3 is the
        // end.
        for (id in listOf(0,1,2,3)) {
            val childV = getChildAt(id) as? DraggableView ?: throw Exception("All children should be DraggableViews")

            // The callback gives the child's top-left corner, so half its size is added to store
            // the child's centre.
            val xOffset = childV.width / 2
            val yOffset = childV.height/2
            childV.onPositionChanged = { rawX, rawY ->
                this.ctrlPts[id] = PointF(rawX + xOffset, rawY + yOffset)
                this.invalidate()
                this.onCubicChanged()
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val curvePath = Path()
        // Draw the cubic curve through the control points
        curvePath.moveTo(ctrlPts[0].x, ctrlPts[0].y)
        // A point keeps (0, 0) until its child first reports a move.
        curvePath.cubicTo(ctrlPts[1].x, ctrlPts[1].y,
            ctrlPts[2].x, ctrlPts[2].y,
            ctrlPts[3].x, ctrlPts[3].y)

        canvas.drawPath(curvePath, curveLine)
    }

    /**
     * Do nothing, since this is a nontouchable view on top of touchable children
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }

}
