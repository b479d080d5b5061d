/*
 * Draws a filled circle in the primary colour and lets the user drag the view around by touch. On
 * touch-down it stores the offset between the view's position and the raw pointer. Each move then
 * places the view at the pointer plus that offset. After each move it calls onPositionChanged with
 * true.
 */
package com.dallero.blackboard.utilities

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.dallero.blackboard.R

class DraggableView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): View(context, attrs, defStyleAttr), View.OnTouchListener {

    /**
     * These hold the offset from the raw touch point to the view's position, captured on
     * ACTION_DOWN, so the view keeps its grip point: view x 100 and rawX 130 give dX -30, and a
     * later rawX of 200 puts x at 170.
     */
    var dX = 0f
    var dY = 0f
    private val paint = Paint()
    var onPositionChanged : (Boolean) -> Unit = {}

    init {
        setOnTouchListener(this)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val x = width
        val y = height
        // The radius comes from the width alone, so a view shorter than it is wide clips the
        // circle top and bottom.
        val radius = width / 2

        paint.style = Paint.Style.FILL
        paint.flags = Paint.ANTI_ALIAS_FLAG
        paint.color = resources.getColor(R.color.colorPrimary)

        canvas!!.drawCircle(
            (x / 2).toFloat(),
            (y / 2).toFloat(),
            radius.toFloat(),
            paint
        )

    }

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        when (event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                dX = view!!.x - event.rawX
                dY = view.y - event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                // A zero-duration animation moves the view at once, and its end action reports the
                // move.
                view!!.animate()
                    .x(event.rawX + dX)
                    .y(event.rawY + dY)
                    .setDuration(0)
                    .withEndAction {
                        onPositionChanged.invoke(true)
                    }
                    .start()
            }
            else -> return false
        }
        // Returning true for down and move consumes the gesture, so later move events keep
        // arriving.
        return true
    }


}
