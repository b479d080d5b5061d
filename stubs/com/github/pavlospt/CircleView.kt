// Stand-in for the CircleView library (not served): a view that draws a background disc, a ring
// (stroke colour) and an inner disc (fill colour, radius as a fraction of the view's radius), with
// an optional title and subtitle centred on it. Only the members the app calls.
package com.github.pavlospt

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

open class CircleView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var circleBackgroundColor = Color.TRANSPARENT
    private var backgroundAlpha = 1f
    private var strokeColor = Color.DKGRAY
    private var titleColor = Color.BLACK
    private var subtitleColor = Color.DKGRAY
    private var fillRadius = 0.9f

    // Both forms are called (titleText = "" and setTitleText("")), so the property's own setter
    // has another JVM name.
    var titleText: String = ""
        @JvmName("assignTitleText") set(value) { field = value; invalidate() }
    var subtitleText: String = ""
        @JvmName("assignSubtitleText") set(value) { field = value; invalidate() }
    var fillColor: Int = Color.WHITE
        @JvmName("assignFillColor") set(value) { field = value; invalidate() }

    fun setTitleText(text: String) { titleText = text }
    fun setSubtitleText(text: String) { subtitleText = text }
    fun setFillColor(color: Int) { fillColor = color }
    fun setTitleColor(color: Int) { titleColor = color; invalidate() }
    fun setSubtitleColor(color: Int) { subtitleColor = color; invalidate() }
    fun setStrokeColor(color: Int) { strokeColor = color; invalidate() }

    /** Radius of the inner disc as a fraction (0..1) of the view's radius. */
    fun setFillRadius(radius: Float) { fillRadius = radius; invalidate() }

    /** Colour of the background disc (the view's own background stays as it is). */
    override fun setBackgroundColor(color: Int) { circleBackgroundColor = color; invalidate() }

    /** Opacity (0..1) of the background disc. */
    fun setBackgroundColor(alpha: Float) { backgroundAlpha = alpha; invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        val radius = minOf(cx, cy)
        if (radius <= 0f) return
        paint.style = Paint.Style.FILL
        paint.color = circleBackgroundColor
        paint.alpha = (Color.alpha(circleBackgroundColor) * backgroundAlpha).toInt()
        canvas.drawCircle(cx, cy, radius, paint)
        paint.color = fillColor
        canvas.drawCircle(cx, cy, radius * fillRadius, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = radius * 0.1f
        paint.color = strokeColor
        canvas.drawCircle(cx, cy, radius - paint.strokeWidth / 2, paint)
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        if (titleText.isNotEmpty()) {
            paint.color = titleColor
            paint.textSize = radius / 2
            canvas.drawText(titleText, cx, cy, paint)
        }
        if (subtitleText.isNotEmpty()) {
            paint.color = subtitleColor
            paint.textSize = radius / 4
            canvas.drawText(subtitleText, cx, cy + radius / 3, paint)
        }
    }
}
