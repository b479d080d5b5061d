package com.dallero.blackboard.sync.rendering

import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point

import com.dallero.blackboard.sync.inking.IPoint
import com.dallero.blackboard.sync.inking.IRenderInk
import com.dallero.blackboard.sync.inking.ITrace
import com.dallero.blackboard.sync.util.Dim

import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Creates a series of Paths and Paints for Android's Path subsystem
 */
class CompoundPathFactory(private val inkFile: IRenderInk, private val renderSettings: RenderSettings, private val lwSettings: LineWidthSettings) {
    companion object {
        // The `alpha` parameter for Centripetal Catmull-Rom Splines
        private const val ALPHA = 0.5

    }

    /**
     * Maps ink-space coordinates to render pixels, e.g. render width 1000 over ncWidth 2000 gives
     * 0.5.
     */
    val widthRatio: Float = renderSettings.width.toFloat() / inkFile.ncWidth()
    val heightRatio: Float = renderSettings.height.toFloat() / inkFile.ncHeight()

    /**
     * Scale a point into a pair of image/display width and height
     */
    private fun scalePoint(p: Point) = Pair(p.x * widthRatio, p.y * heightRatio)

    private fun scalePoint(p: IPoint) = Pair(p.x * widthRatio, p.y * heightRatio)

    /**
     * Scales a pressure "value" (arbitrary) into a pixel width appropriate
     *  for an Android stylus
     */
    private fun scalePressure(pressure: Int): Float = pressure * widthRatio / renderSettings.strokeWidthModifier

    /**
     * Returns a preconfigured, "default" stylus for this application
     */
    private fun defaultStylus(width: Float = 1f) = Paint().apply {
        color = renderSettings.color
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        style = Paint.Style.STROKE
        isAntiAlias = true
        strokeWidth = width
    }

    fun renderStrokes(): Collection<CompoundPath> {
        // Traces with no points are dropped, so the result may be shorter than traces().
        return inkFile.traces().mapNotNull { trace ->
            if (trace.size() <= 0) null
            else {
                if (trace.brush().isVariableWidth()) {
                    drawCatmullRomTrace(trace)
                } else {
                    drawConstWidthTrace(trace)
                }
            }
        }
    }

    /**
     * Renders a variable-width trace as a series of Catmull-Rom spline segments
     */
    fun drawCatmullRomTrace(trace: ITrace): CompoundPath {
        val path = CompoundPath()
        val points = trace.points().toTypedArray()

        // A spline segment needs four points, so one and two points use plain paths with a width
        // from the first point's pressure.
        when (points.size) {
            0 -> { /* end */ }
            1 -> {  // render a single point as a dot
                val (x, y) = scalePoint(points.first())
                path.add(Path().apply {
                    moveTo(x, y)
                    // A zero-length line with a round cap draws as a dot.
                    lineTo(x, y)
                }, defaultStylus(scalePressure(points.first().f)))
            }
            2 -> {  // fall back to simple single-pressure mode because a third point is not available
                val (startX, startY) = scalePoint(points.first())
                val (endX, endY) = scalePoint(points[1])
                path.add(Path().apply {
                    moveTo(startX, startY)
                    lineTo(endX, endY)
                }, defaultStylus(scalePressure(points.first().f)))
            }
            else -> { // At least three points, we're good to go
                // First create the first dummy point
                path.add(pathFromControlPoints(
                    centripetalCatmullSpline(points[0], points[0], points[1], points[2]),
                    points[0].f, velocity(points[0], points[1])
                ))

                // Render the main section of the spline
                for (i in 0 until points.size - 2) {
                    // Segment i runs from points[i+1] to points[i+2], with points[i] and
                    // points[i+3] shaping the tangents; the last segment repeats its end point.
                    // Its width comes from the start point's pressure and the velocity toward the
                    // next point.
                    path.add(pathFromControlPoints(
                        centripetalCatmullSpline(points[i], points[i + 1], points[i + 2], points[minOf(i + 3, points.lastIndex)]),
                        points[i + 1].f, velocity(points[i + 1], points[i + 2])
                    ))
                }
            }
        }

        return path
    }

    /**
     * Renders a constant width trace
     */
    fun drawConstWidthTrace(trace: ITrace): CompoundPath {
        // The width comes from the brush size converted from millimetres to display pixels, not
        // from pressure.
        var prevX = 0f
        var prevY = 0f

        val path = Path()
        val paint = defaultStylus()
        val result = CompoundPath(path, paint)
        // The trace colour replaces the colour set by defaultStylus.
        paint.color = trace.color()
        paint.strokeWidth = Dim.pxFromMm(
            trace.brush().mmSize(),
            Dim.mmFromNCode(inkFile.ncWidth()),
            inkFile.pxDisplayWidth()
        ).toFloat()
        trace.firstOrNull()?.let {
            val (x, y) = scalePoint(it)
            prevX = x
            prevY = y
            path.moveTo(x, y)
        }
        // The previous raw point is the control and the midpoint is the end, e.g. previous (0,0)
        // and current (10,4) give quadTo(0,0,5,2).
        for (i in 0 until trace.size()) {
            val (x, y) = scalePoint(trace.get(i))
            path.quadTo(prevX ,
                 prevY,
                (x + prevX) / 2,
                (y + prevY) / 2)
            prevX = x
            prevY = y
        }
        // The last quadTo ended at a midpoint, so the path goes on to the last point, as
        // DrawingInkView.touchUp does on screen.
        if (trace.size() > 0) path.lineTo(prevX, prevY)
        return result
    }

    /**
     * Creates a Path which can be directly drawn onto a Canvas, along with a Paint whose
     * stroke width is mapped from the pressure and velocity, in the desired display dimensions.
     */
    fun pathFromControlPoints(ctrlPts: CatmullControl, pressure: Int, velocity: Double): Pair<Path, Paint> {
        val path = Path().apply {
            val (startX, startY) = scalePoint(ctrlPts.start)
            moveTo(startX, startY)
            val (newX, newY) = scalePoint(ctrlPts.end)
            val (c1x ,c1y) = scalePoint(ctrlPts.control1)
            val (c2x ,c2y) = scalePoint(ctrlPts.control2)
            cubicTo(c1x, c1y, c2x, c2y, newX, newY)
        }

        val paint = defaultStylus().apply {
            // Width depends on both pressure and velocity, so each segment may have a different
            // stroke width.
            strokeWidth = lwSettings.mapPressure(pressure, velocity, inkFile.ncWidth(), inkFile.pxDisplayWidth())
        }

        return Pair(path, paint)
    }

    /**
     * Returns the approximate speed of travel between two points in the ink file
     */
    private fun velocity(from: IPoint, to: IPoint): Double = distance(from, to) / (to.t - from.t)

    /**
     * Distance between two points in inkspace, same arbitrary unit as the x and y coordinates
     */
    private fun distance(from: IPoint, to: IPoint) = sqrt(
        (to.x.toDouble() - from.x).pow(2) + (to.y.toDouble() - from.y).pow(2)
    )

    /**
     * Calculate the Bezier control points for the spline segment between [t1] and [t2],
     *  using [t0] and [t3] to shape the tangents. See the ALPHA variable at the top for more info.
     */
    private fun centripetalCatmullSpline(t0: IPoint, t1: IPoint, t2: IPoint, t3: IPoint): CatmullControl {
        // Knots accumulate distance^ALPHA, e.g. points 4 apart add 2 with ALPHA 0.5.
        val t0t1 = knot(0.0, t0, t1) // t0 always 0, but we go ahead and calculate it the same way for consistency
        val t1t2 = knot(t0t1, t1, t2)
        val t2t3 = knot(t1t2, t2, t3)

        var dt1t2 = t1t2 - t0t1
        var dt0t1 = t0t1 - 0f
        var dt0t2 = t1t2 - 0f
        var dt2t3 = t2t3 - t1t2
        var dt1t3 = t2t3 - t0t1

        // Check for duplicate points (produces NaN otherwise)
        if (dt1t2 == 0.0) dt1t2 = Double.MIN_VALUE
        if (dt0t1 == 0.0) dt0t1 = Double.MIN_VALUE
        if (dt0t2 == 0.0) dt0t2 = Double.MIN_VALUE
        if (dt2t3 == 0.0) dt2t3 = Double.MIN_VALUE
        if (dt1t3 == 0.0) dt1t3 = Double.MIN_VALUE

        // These weights blend the incoming and outgoing chord slopes by their knot intervals.
        val t0Comp = dt1t2 / dt0t2
        val t1Comp = dt0t1 / dt0t2
        val t2Comp = dt2t3 / dt1t3
        val t3Comp = dt1t2 / dt1t3

        // Tangents at the start and end of the segment, scaled by the segment's knot interval
        val m1x = ((t1.x - t0.x) * t0Comp / dt0t1 + (t2.x - t1.x) * t1Comp / dt1t2) * dt1t2
        val m1y = (t0Comp * (t1.y - t0.y) / dt0t1 + t1Comp * (t2.y - t1.y) / dt1t2) * dt1t2
        val m2x = ((t2.x - t1.x) * t2Comp / dt1t2 + (t3.x - t2.x) * t3Comp / dt2t3) * dt1t2
        val m2y = dt1t2 * (t2Comp * (t2.y - t1.y) / dt1t2 + t3Comp * (t3.y - t2.y) / dt2t3)

        // A Hermite tangent becomes a cubic Bezier control point one third of the way along it.
        val cx = t1.x + m1x / 3
        val cy = t1.y + m1y / 3
        val nx = t2.x - m2x / 3
        val ny = t2.y - m2y / 3

        val start = Point(t1.x, t1.y)
        // Point holds ints, so the control points lose their fractional part before scaling.
        val control1 = Point(floor(cx).toInt(), floor(cy).toInt())
        val control2 = Point(floor(nx).toInt(), floor(ny).toInt())
        val end = Point(t2.x, t2.y)

        return CatmullControl(start, control1, control2, end)
    }

    /**
     * Calculate the "time" knot for this segment from a fractional part of x and y measurements
     *  for later use in calculating the Catmull-Rom spline
     */
    private fun knot(ti: Double, point: IPoint, point1: IPoint): Double {
        // Only x and y are used. The third component is ignored.
        val (x0, y0, _) = point
        val (x1, y1, _) = point1
        // With ALPHA 0.5 this is the square root of the chord length, which gives the centripetal
        // variant.
        return sqrt((x1.toDouble() - x0).pow(2) + (y1.toDouble() - y0).pow(2)).pow(ALPHA) + ti //^alpha
    }

    /**
     * Holds the four end and control points for creating a Centripetal Catmull-Rom
     *  spline segment
     */
    data class CatmullControl(
        val start: Point,
        val control1: Point,
        val control2: Point,
        val end: Point
    )
}
