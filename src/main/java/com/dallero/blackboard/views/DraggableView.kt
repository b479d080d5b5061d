/*
 * Round draggable handle that draws a filled circle and moves itself with the finger, reporting
 * its new top-left position in parent coordinates through onPositionChanged after each move.
 */
package com.dallero.blackboard.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.dallero.blackboard.R

class DraggableView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    View(context, attrs, defStyleAttr), View.OnTouchListener {

    /**
     * Offset from the screen touch point to the view's position, captured at ACTION_DOWN so the
     * view keeps its grip point instead of jumping under the finger.
     */
    var dX = 0f
    var dY = 0f
    private val paint: Paint
    var onPositionChanged: (x: Float, y: Float) -> Unit = { _, _ -> }

    init {
        this.setOnTouchListener(this)
        this.paint = Paint()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val w = this.width
        val h = this.height
        val radius = (this.width / 2)
        this.paint.style = Paint.Style.FILL
        this.paint.flags = Paint.ANTI_ALIAS_FLAG
        this.paint.color = ContextCompat.getColor(this.context, R.color.colorPrimary)
        canvas!!.drawCircle((w / 2).toFloat(), (h / 2).toFloat(), radius.toFloat(), this.paint)
    }


    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                val view = v!!
                // Example: view.x 100 and rawX 130 give dX -30, so a later move to rawX 150 places
                // the view at 120.
                dX = view.x - event.rawX
                dY = view.y - event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                val view = v!!
                val newX = event.rawX + dX
                val newY = event.rawY + dY
                // A zero-duration animation sets the position, and the callback runs in its end
                // action, after the move is applied.
                view.animate()
                    .x(newX)
                    .y(newY)
                    .setDuration(0)
                    .withEndAction {
                        this.onPositionChanged(newX, newY)
                    }
                    .start()
            }
            else -> return false
        }
        return true
    }
}
