/*
 * Shows a photo with a finger-drawing layer on top, recording each stroke twice: as a display path
 * in picture pixels and as a trace in the ink model's coordinates. A single-pointer touch goes
 * through onTouchEvent, which maps the screen point into both spaces and feeds touchStart,
 * touchMove and touchUp. Finished strokes are drawn by drawAnnotations, either straight onto the
 * view or into a view-sized cache bitmap. The cache is rebuilt only when refreshCacheBitmap is
 * set, and the stroke in progress is painted over it. Zoom and pan touches go to the photo
 * attacher. Undo and clear remove display paths and ink traces together.
 */
package com.dallero.blackboard.views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.github.chrisbanes.photoview.OnMatrixChangedListener
import com.dallero.blackboard.R
import com.dallero.blackboard.sync.inking.Brush
import com.dallero.blackboard.sync.inking.IMutableInk
import com.dallero.blackboard.sync.inking.InkLoader
import com.dallero.blackboard.sync.inking.Point
import com.dallero.blackboard.sync.inking.Trace
import com.dallero.blackboard.sync.util.Dim
import com.dallero.blackboard.sync.util.lazyVar
import com.dallero.blackboard.utilities.FingerPath
import java.util.concurrent.ConcurrentLinkedQueue

open class DrawingInkView : InkCapablePhotoView {

    private lateinit var cacheBitmap: Bitmap
    private lateinit var cacheBitmapCanvas: Canvas
    private lateinit var destRectF: RectF
    private var isZooming: Boolean = false
    /**
     * Base image for generateBitmap. It is drawn onto in place when its size already matches the
     * request.
     */
    private var mOldBitmap: Bitmap? = null
    fun getMOldBitmap(): Bitmap? {
        return mOldBitmap
    }

    fun setMOldBitmap(mOldBitmap: Bitmap?) {
        this.mOldBitmap = mOldBitmap
    }

    /**
     * Set after every handled touch so that onDraw paints the unfinished stroke over the cached
     * bitmap once, then clears it.
     */
    private var refreshCurrentPath: Boolean = false


    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        init()
    }

    constructor(context: Context, attr: AttributeSet, defStyle: Int) : super(
        context,
        attr,
        defStyle
    ) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        init()
    }

    companion object {
        val DEFAULT_BG_COLOR = 0
        private val TAG = DrawingInkView::class.java.simpleName
        /**
         * Display stroke widths in pixels; setStrokeWidth accepts only indices 0 to 3.
         */
        var BRUSH_SIZE_ARRAY = arrayOf(2, 4, 7, 11)
        var BRUSH_SIZE = BRUSH_SIZE_ARRAY[0]
        /**
         * A color resource id, not a color value; currentColor holds ids too and color() resolves
         * them.
         */
        val DEFAULT_COLOR = R.color.drawColor1
        internal val TOUCH_TOLERANCE = 1f
        internal val HIGHLIGHTER_TRANSPARENCY = 100
        internal val PENCIL_OPAQUE = 255
    }

    enum class MODE(private val value: Int) {
        PENCIL(0), HIGHLIGHTER(1), ERASER(2);

        fun getValue(): Int {
            return value
        }

    }

    private var mTrace: Trace = Trace()
    private var mPaint: Paint = Paint()
    /**
     * Strokes in drawing order. Each add is paired with one ink.addTrace and each removal with one
     * ink.undo, so the two lists stay in step.
     */
    private val paths = ConcurrentLinkedQueue<FingerPath>()
    private var currentColor: Int = DEFAULT_COLOR
    fun getCurrentColor(): Int {
        return currentColor
    }

    fun setCurrentColor(currentColor: Int) {
        this.currentColor = currentColor
    }

    /**
     * Both initializers call setStrokeWidth(0), which assigns both properties, so the first read
     * yields brush index 0: 2 px unless the array has been changed.
     */
    private var strokeWidth: Int by lazyVar { initStrokeWidth() }
    private var strokeBrushSize: Float by lazyVar { initStrokeBrushSize() }
    private val mBitmapPaint: Paint = Paint(Paint.DITHER_FLAG)
    private val eraseXfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    private var enableDrawing: Boolean = true
    fun getEnableDrawing(): Boolean {
        return enableDrawing
    }

    fun setEnableDrawing(enableDrawing: Boolean) {
        this.enableDrawing = enableDrawing
    }

    private var currentMode = MODE.PENCIL
    fun getCurrentMode(): MODE {
        return currentMode
    }

    fun setCurrentMode(currentMode: MODE) {
        this.currentMode = currentMode
    }

    /**
     * Placeholder stroke with width 0 and not complete, so drawCurrentPath draws an empty path
     * before the first touch.
     */
    private var mPath: FingerPath = FingerPath(currentColor, 0, Path(), currentMode, false)
    private var mX: Float = 0f
    private var mY: Float = 0f
    private val ink = InkLoader().mutableInk

    fun getInk(): IMutableInk {
        return ink
    }

    private var useCacheBitmap = false
    private var refreshCacheBitmap = true
    private val identityMatrix = Matrix()


    private fun init() {
        mPaint = Paint()
        mPaint.isAntiAlias = true
        mPaint.isDither = true
        mPaint.color = ContextCompat.getColor(context, DEFAULT_COLOR)
        mPaint.style = Paint.Style.STROKE
        mPaint.strokeJoin = Paint.Join.ROUND
        mPaint.strokeCap = Paint.Cap.ROUND
        mPaint.xfermode = null
        mPaint.alpha = PENCIL_OPAQUE

        // On a new picture the ink context takes renderInk's size and the brush resets to index 0,
        // because the physical brush size depends on the ink width.
        onPictureChangeListener = {
            refreshCacheBitmap = true
            renderInk?.let { inkToRender ->
                ink.modifyContext(inkToRender.ncWidth(), inkToRender.ncHeight())
                setStrokeWidth(0)
            }
        }

        setOnMatrixChangeListener(object : OnMatrixChangedListener {
            override fun onMatrixChanged(rect: RectF) {
                refreshCacheBitmap = true
            }
        })

        // Drawing gets the event first. When zooming, when onTouchEvent refuses the event (drawing
        // off or several pointers), or on ACTION_DOWN, the attacher also sees it. ACTION_DOWN goes
        // to both so that a later pinch can start from it.
        setOnTouchListener(object : OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                var up = false

                if (event.action == MotionEvent.ACTION_UP) {
                    // Only once onFinishInflate's layout listener has made the cache; a view made
                    // in code has none and keeps drawing live.
                    useCacheBitmap = this@DrawingInkView::cacheBitmap.isInitialized
                    up = true
                }

                // A second finger turns the gesture into zoom until ACTION_UP. The cache is
                // bypassed because the view is moving, and the half-drawn stroke with its trace is
                // dropped.
                if (event.pointerCount > 1) {
                    isZooming = true
                    useCacheBitmap = false
                    refreshCacheBitmap = true
                    removeIncompletePath()
                }

                if (isZooming || !onTouchEvent(event) || event.action == MotionEvent.ACTION_DOWN) {
                    attacher.onTouch(view, event)
                }

                if (up) {
                    isZooming = false
                }

                return true // independently of what, we manage the touch event
            }
        })
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Runs once on the first layout, so the cache keeps that first measured size. onDraw must
        // not use the cache before this has run.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                val w = measuredWidth
                val h = measuredHeight
                cacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                cacheBitmapCanvas = Canvas(cacheBitmap)
                destRectF = RectF(Rect(0, 0, w, h))
                useCacheBitmap = true
            }
        })
    }

    /**
     * With the cache, finished strokes are rendered only when refreshCacheBitmap is set, for
     * example after a stroke ends, a matrix change, a new picture, clear or undo. Otherwise the
     * stored bitmap is just blitted.
     */
    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.BLACK)
        if (useCacheBitmap) {
            if (refreshCacheBitmap) {
                refreshCacheBitmap = false

                cacheBitmapCanvas.drawColor(Color.BLACK)
                internalDraw(cacheBitmapCanvas)
            }

            // The cache already holds screen pixels, so any matrix left on the canvas is reset
            // before drawing it at view size.
            canvas.matrix = identityMatrix
            canvas.drawBitmap(cacheBitmap, null, destRectF, mBitmapPaint)

            if (refreshCurrentPath) {
                refreshCurrentPath = false
                drawCurrentPath(canvas)
            }
        } else {
            internalDraw(canvas)
        }
    }

    private fun internalDraw(canvas: Canvas) {
        // The photo is drawn with its own image matrix. Strokes then use dispFromPic, which fits
        // picRect into the displayed photo while keeping its aspect ratio. For example, a 1000×500
        // picRect shown in a 500×250 display rect is scaled by 0.5.
        super.onDraw(canvas)
        val displayRect = displayRect
        if (displayRect != null) {
            // Establish a matrix to map points from the picture to the displayed view.
            dispFromPic.setRectToRect(picRect, displayRect, Matrix.ScaleToFit.CENTER)
            canvas.matrix = this.dispFromPic
            drawAnnotations(canvas)
            canvas.matrix = identityMatrix
        }
    }

    private fun drawCurrentPath(canvas: Canvas) {
        // A finished stroke is already in paths, and the cache refresh that ACTION_UP requests
        // draws it.
        if (mPath.pathComplete) return
        val displayRect = displayRect
        if (displayRect != null) {
            dispFromPic.setRectToRect(picRect, displayRect, Matrix.ScaleToFit.CENTER)
            canvas.matrix = this.dispFromPic
            setupPaint(mPath)
            canvas.drawPath(mPath.path, mPaint)
            canvas.matrix = identityMatrix
        }
    }

    /** Draw every recorded finger path onto `canvas`, each with its own color, mode and stroke width.
     *
     * @param canvas the [Canvas] on which the paths will be drawn
     */
    fun drawAnnotations(canvas: Canvas) {
        for (path in paths) {
            setupPaint(path)
            canvas.drawPath(path.path, mPaint)
        }
    }

    /**
     * mPaint is shared by every stroke, so each draw resets color and width from the path.
     * Clearing the xfermode means an ERASER path is drawn with its plain color.
     */
    private fun setupPaint(path: FingerPath) {
        mPaint.color = color(path.color, path.drawingMode)
        mPaint.strokeWidth = path.strokeWidth.toFloat()
        mPaint.maskFilter = null
        mPaint.xfermode = null
    }

    /** Resolve the color resource `colorRes` to a color value; in highlighter mode the alpha
     * component is replaced by the highlighter transparency.
     *
     * @return the resolved color.
     */
    fun color(colorRes: Int, mode : MODE): Int {
        // In HIGHLIGHTER mode only the alpha changes, to 100 of 255; other modes keep the
        // resource's own alpha.
        val color = ContextCompat.getColor(context, colorRes)
        return  if (mode == MODE.HIGHLIGHTER) {
            ColorUtils.setAlphaComponent(color, HIGHLIGHTER_TRANSPARENCY)
        } else {
            color
        }
    }

    private fun initStrokeWidth(): Int {
        setStrokeWidth(0)
        return strokeWidth
    }

    private fun initStrokeBrushSize(): Float {
        setStrokeWidth(0)
        return strokeBrushSize
    }

    /** Set the size of the display stroke width, and set the physical size of the corresponding tool.
     *
     * @param index position in [BRUSH_SIZE_ARRAY] that determines the stroke
     */
    fun setStrokeWidth(index: Int): Float {
        // Index 2 gives a 7 px display width. The brush size in mm comes from Dim using that
        // width, the ink's display width in pixels and the ink width converted from ncode. The
        // display width is for paths and the mm size is for traces.
        strokeWidth = BRUSH_SIZE_ARRAY[index]
        val mmOriginal = Dim.mmFromNCode(ink.ncWidth())
        strokeBrushSize = Dim.mmFromPx(strokeWidth, ink.pxDisplayWidth(), mmOriginal).toFloat()
        return strokeBrushSize
    }

    protected fun touchStart(x: Float, y: Float, inkX: Float, inkY: Float) {
        // Each new stroke copies the current color, width and mode, so later setter calls do not
        // change strokes already begun.
        mPath = FingerPath(currentColor, strokeWidth, Path(), currentMode, false)
        // The trace brush stores the resolved color, highlighter alpha included, and the physical
        // brush size.
        mTrace = Trace(brush = Brush(color(currentColor, currentMode), strokeBrushSize))
        paths.add(mPath)
        ink.addTrace(mTrace)
        mPath.path.moveTo(x, y)
        mTrace.add(Point(inkX.toInt(), inkY.toInt(), f = 1, t = 1))
        mX = x
        mY = y
    }


    protected fun touchMove(x: Float, y: Float, inkX: Float, inkY: Float) {
        val dx = Math.abs(x - mX)
        val dy = Math.abs(y - mY)
        // Moves under 1 px on both axes are skipped for the path and the trace, and mX and mY stay
        // at the last accepted point.
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // Smoothing: the previous point is the control point and the midpoint is the end. From
            // (10,10) to (14,12) this gives quadTo(10,10,12,11).
            mPath.path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2)
            mTrace.add(Point(inkX.toInt(), inkY.toInt(), f = 1, t = 1))
            mX = x
            mY = y
        }
    }


    protected fun touchUp() {
        // Marks the most recently added stroke complete, then closes the curve with a straight
        // line to the last accepted point.
        paths.last().pathComplete = true
        mPath.path.lineTo(mX, mY)
    }


    /**
     * Reused scratch matrices and rectangles. picRect is set on each touch and then read by
     * internalDraw, drawCurrentPath and generateBitmap.
     */
    private val dispFromPic = Matrix()
    private val imgFromScr = Matrix()
    private val inkFromImg = Matrix()
    private val picFromImg = Matrix()
    private var picRect = RectF()
    private val inkRect = RectF()
    private val imgRect = RectF()
    private val scratchPx = FloatArray(2)

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            // Returning false here is what makes the touch listener forward the event to the
            // attacher.
            if (!enableDrawing || event.pointerCount > 1) {
                return false
            }
            val touchXScr = event.x
            val touchYScr = event.y

            // Prepare to map points among several coordinate spaces using the following Matrices.
            inkRect.set(0f, 0f, ink.ncWidth().toFloat(), ink.ncHeight().toFloat())
            picRect.set(0f, 0f, ink.pxDisplayWidth().toFloat(), ink.pxDisplayHeight().toFloat())
            imgRect.set(
                0F,
                0F,
                drawable.intrinsicWidth.toFloat(),
                drawable.intrinsicHeight.toFloat()
            )

            // Map the touch point from the screen to the image.
            imageMatrix.invert(imgFromScr)
            val (touchXImg, touchYImg) = mapPoint(imgFromScr, touchXScr, touchYScr)

            // Map the touch point from the image to the ink rectangle.
            inkFromImg.setRectToRect(imgRect, inkRect, Matrix.ScaleToFit.CENTER)
            val inkPt = mapPoint(inkFromImg, touchXImg, touchYImg)

            // Map the touch point from the image to the picture rectangle for drawing.
            picFromImg.setRectToRect(imgRect, picRect, Matrix.ScaleToFit.CENTER)
            val (plotX, plotY) = mapPoint(picFromImg, touchXImg, touchYImg)

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchStart(plotX, plotY, inkPt.first, inkPt.second)
                    invalidate()
                }
                MotionEvent.ACTION_MOVE -> {
                    touchMove(plotX, plotY, inkPt.first, inkPt.second)
                    invalidate()
                }
                MotionEvent.ACTION_UP -> {
                    touchUp()
                    refreshCacheBitmap = true
                    invalidate()
                }
                else -> {
                }
            }
            // Set for every accepted event, including ones not handled by the when block, so the
            // next onDraw repaints the live stroke.
            refreshCurrentPath = true
            return true
        }
        return true
    }


    fun clear() {
        ink.clearPendingTraces()
        paths.clear()
        refreshCacheBitmap = true
        invalidate()
    }

    /**
     * If the last stroke is unfinished, it and the finished stroke before it are both removed.
     */
    fun undoDrawing() {
        if (paths.size > 0) {
            removeIncompletePath()
            removeLastPath()
        }
        refreshCacheBitmap = true
        invalidate()
    }

    /**
     * Removes trailing unfinished strokes one by one, undoing one ink trace for each, until the
     * last stroke is complete or none are left.
     */
    private fun removeIncompletePath() {
        if (!paths.any()) return
        if (!paths.last().pathComplete) {
            paths.remove(paths.last())
            ink.undo()
            if (paths.size > 0) removeIncompletePath()
        }
    }

    private fun removeLastPath() {
        if (paths.any()) {
            paths.remove(paths.last())

            ink.undo()
        }

    }

    /**
     * Draw the annotations onto [mOldBitmap] (rescaled to the requested size if needed, or a new
     * [Bitmap] when there is none) and return the result.
     */
    fun generateBitmap(bmpWidth: Int, bmpHeight: Int): Bitmap {

        var oldBitmap = mOldBitmap
        if (oldBitmap != null) {
            // A size mismatch leads to drawing on a scaled copy; mOldBitmap itself keeps its size
            // and contents.
            if (oldBitmap.width != bmpWidth || oldBitmap.height != bmpHeight) {
                val src = Rect(0, 0, oldBitmap.width, oldBitmap.height)
                val dst = Rect(0, 0, bmpWidth, bmpHeight)
                val scaled = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888)
                val cvs = Canvas(scaled)
                cvs.drawBitmap(oldBitmap, src, dst, Paint())
                oldBitmap = scaled
            }
        } else {
            oldBitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888)
        }
        val canvas = Canvas(oldBitmap!!)
        val destRectF = RectF(Rect(0, 0, bmpWidth, bmpHeight))
        val dispFromPic = Matrix()
        // Strokes are fitted from picRect, as last set by a touch, into the requested size. They
        // use the same CENTER scaling as on screen.
        dispFromPic.setRectToRect(this.picRect, destRectF, Matrix.ScaleToFit.CENTER)
        canvas.matrix = dispFromPic
        drawAnnotations(canvas)
        return oldBitmap!!
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        if (bm != null) {
            // The ink context follows the new bitmap's pixel size, which onTouchEvent then reads
            // through ncWidth and pxDisplayWidth.
            ink.modifyContext(bm.getWidth(), bm.getHeight())
        }
    }

    // NOTE: convenience functions
    // Map a point through a Matrix. (ints to ints, Android style)
    private fun mapPoint(matrix: Matrix, x: Int, y: Int): Pair<Int, Int> {
        // Float results are truncated toward zero, so 3.9 becomes 3 and -0.5 becomes 0.
        val (dx, dy) = mapPoint(matrix, x.toFloat(), y.toFloat())
        return Pair(dx.toInt(), dy.toInt())
    }

    // Map a point through a Matrix. (floats to floats, Android style)
    private fun mapPoint(matrix: Matrix, x: Float, y: Float): Pair<Float, Float> {
        // scratchPx is shared, so results are copied into a Pair before any other call reuses the
        // array.
        scratchPx[0] = x
        scratchPx[1] = y
        matrix.mapPoints(this.scratchPx)
        return Pair(scratchPx[0], scratchPx[1])
    }
}
