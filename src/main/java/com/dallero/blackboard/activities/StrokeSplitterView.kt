/*
 * Draws an ink page as a white rectangle on black and shows only the first splitPos strokes. On
 * each layout, the page's ncode size is fitted into the view, and a matrix maps ink coordinates
 * onto that rectangle. Each trace then becomes a segmented Path with its own colored stroke paint.
 * setInk must be called before the first layout, because _ink is lateinit and onLayout reads it.
 */
package com.dallero.blackboard.activities

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.dallero.blackboard.sync.inking.IRenderInk
import com.dallero.blackboard.sync.inking.ITrace
import com.dallero.blackboard.sync.util.Dim
import com.dallero.blackboard.utilities.fitInto

class StrokeSplitterView: View {
    private lateinit var _ink: IRenderInk
    /**
     * Must stay between 0 and the number of traces, or onDraw indexes past _paths; setting it
     * directly, unlike setVisiblePaths, does not redraw.
     */
    var splitPos: Int = 0

    // for each stroke, (path, paint)
    private var _paths = listOf<Pair<Path, Paint>>()

    private val dispMatrix = Matrix()

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        init()
    }

    constructor(context: Context, attr: AttributeSet, defStyle : Int) : super(context, attr, defStyle) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }

    private var page = RectF()
    private val white = Paint().apply { color = Color.WHITE
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // The page rectangle is the ink's ncode area fitted by fitInto into the bounds given to
        // onLayout.
        page = RectF(Rect(0,0, _ink.ncWidth(), _ink.ncHeight())).fitInto(RectF(Rect(left, top, right, bottom)))
        // CENTER keeps the aspect ratio and centers the ink inside page, so strokes line up with
        // the white rectangle.
        dispMatrix.setRectToRect(RectF(Rect(0,0, _ink.ncWidth(), _ink.ncHeight())), page, Matrix.ScaleToFit.CENTER)
        // Stroke width comes from 1.0 mm, converted by Dim using the page width in mm (from ncode)
        // and the view's pixel width.
        val pathWidth = Dim.pxFromMm( 1.0, Dim.mmFromNCode( _ink.ncWidth() ), width ).toFloat()
        // Paths are rebuilt on every layout, because the matrix they were mapped through may have
        // changed.
        setPaths(_ink.traces().map {
            Pair(it, Paint().apply {
                color = it.color()
                this.strokeJoin = Paint.Join.ROUND
                this.strokeCap = Paint.Cap.ROUND
                this.style = Paint.Style.STROKE
                this.isAntiAlias = true
                this.strokeWidth = pathWidth
            } )
        }.map { Pair( traceToPath( it.first ), it.second ) } )
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.BLACK)         // background
        canvas.drawRect(page, white)
        // With 5 paths and splitPos 3, paths 0, 1 and 2 are drawn; a splitPos of 0 draws only the
        // page.
        for( i in 0 until  splitPos ) {
            canvas.drawPath(_paths[i].first, _paths[i].second)
        }
    }

    fun setVisiblePaths( splitNum : Int ) { splitPos = splitNum; invalidate() }
    private fun setPaths( from: List<Pair<Path, Paint>> ) { _paths = from }
    fun setInk( ink: IRenderInk ) { _ink = ink }


    /**
     * Each pair of neighbouring points becomes its own moveTo/lineTo segment, so n points give n-1
     * segments, and a trace with 0 or 1 point gives an empty path.
     */
    private fun traceToPath( trace: ITrace ) : Path {
        val ret = Path()
        // Reused for every point so that mapPoints transforms it in place without allocating.
        val temp = floatArrayOf( 0.0f, 0.0f )
        for( i in 0..( trace.size() - 2 ) ) {
            val start = trace[i]
            val end = trace[i+1]
            temp[0] = start.x.toFloat()
            temp[1] = start.y.toFloat()
            dispMatrix.mapPoints(temp)

            ret.moveTo(temp[0], temp[1])
            temp[0] = end.x.toFloat()
            temp[1] = end.y.toFloat()
            dispMatrix.mapPoints(temp)
            ret.lineTo(temp[0], temp[1])
        }

        return ret
    }


    /**
     * Called from every constructor.
     */
    fun init() {

    }
}
