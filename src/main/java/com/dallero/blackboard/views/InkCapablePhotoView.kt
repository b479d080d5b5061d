/*
 * A zoomable photo view that draws a page's ink as a Picture over the image and keeps it aligned
 * with the current zoom and pan. Setting kdiPage cancels the subscriptions still held from the
 * previous page and clears its ink. If the page has ink, the view then loads the ink file
 * asynchronously from the app's external files directory. A loaded ink assigned to renderInk is
 * rendered into a Picture on the main thread. That picture is stored in mPicture, reported to the
 * listener, and its bounds are recorded in picRect. onDraw maps those bounds onto PhotoView's
 * display rect. Load and render subscriptions share one weakly held list, which is disposed on
 * page change and on detach.
 */
package com.dallero.blackboard.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Picture
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.github.chrisbanes.photoview.PhotoView
import com.dallero.blackboard.model.KDIPage
import com.dallero.blackboard.sync.inking.IRenderInk
import com.dallero.blackboard.sync.inking.InkLoader
import com.dallero.blackboard.sync.rendering.PictureGenerator

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.io.File
import java.lang.ref.WeakReference

open class InkCapablePhotoView : PhotoView {

    /**
     * Called only when a non-null picture is stored, so clearing the page does not notify it.
     */
    var onPictureChangeListener: ((Picture) -> Unit)? = null

    constructor(context: Context) : super(context) {init()}
    constructor(context: Context, attr: AttributeSet) : super(context, attr) {init()}
    constructor(context: Context, attr: AttributeSet, defStyle: Int) : super(context, attr, defStyle) {init()}
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes) {init()}

    companion object {
        private val TAG = InkCapablePhotoView::class.java.simpleName
    }

    private var enhanceStarted = false
    private var enhanceLevel = 0
    private var baseImagePath: String? = null
    var isOnlyInk = false

    var kdiPage: KDIPage? = null
        set(value) {
            field = value
            // The previous page's ink and its pending loads and renders are dropped.
            disposeCallbacks()
            // These null assignments start no render and call no listener, so the ink simply
            // disappears at the next draw.
            renderInk = null
            mPicture = null
            if (value != null) {
                enhanceLevel = value.enhanceLevel
                baseImagePath = value.baseImagePath

                if (value.containsInk) {
                    // Set before loading starts because the renderInk setter reads it when it
                    // builds the picture.
                    this.isOnlyInk = value.inkData.isOnlyInk
                    val inkLoader = InkLoader()
                    val inkFile = File(context.getExternalFilesDir(null), value.inkData.inkFilePath)
                    val inkPath = inkFile.absolutePath

                    val inkCallback = inkLoader.loadAsync(inkPath).subscribe({ ink ->
                        renderInk = ink
                    }, {
                        // An ink file that can't be read leaves the page shown without ink.
                    })
                    // Held weakly, so this list does not keep the subscription alive;
                    // disposeCallbacks can only cancel those still reachable.
                    callbacks.add(WeakReference<Disposable>(inkCallback))
                }
            }
        }

    private var mPicture: Picture? = null
        set(value) {
            field = value
            if (value != null) {
                onPictureChangeListener?.invoke(value)
            }
        }

    var renderInk: IRenderInk? = null
        set(value) {
            field = value
            if (value != null) {
                // Each non-null assignment starts a new render without cancelling earlier ones, so
                // the last render to finish sets the picture.
                val renderCallback = PictureGenerator().generate(value, isOnlyInk)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { pic ->
                            this.mPicture = pic
                            invalidate()
                            // picRect becomes the picture's own bounds, the source rect that
                            // onDraw maps onto the display rect.
                            picRect.left = 0f
                            picRect.top = 0f
                            picRect.right = pic.width.toFloat()
                            picRect.bottom = pic.height.toFloat()
                        }
                callbacks.add(WeakReference<Disposable>(renderCallback))
            }
        }

    private val callbacks = mutableListOf<WeakReference<Disposable>>()
    private val backgroundPaint = Paint()
    private val picRect = RectF()
    private val picMatrix = Matrix()

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        disposeCallbacks()
    }

    private fun disposeCallbacks() {
        callbacks.forEach { callback -> callback.get()?.dispose() }
        callbacks.clear()
    }

    private fun init() {
        // Renders in a software layer; the two scales set PhotoView's medium and maximum zoom
        // steps.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        maximumScale = 9f
        mediumScale = 3f
    }

    private var tmpDispRect = RectF()
    private var pic = Picture() // Guaranteed to at least have a valid non-null placeholder, even if brief

    override fun onDraw(canvas: Canvas) {
        // With no display rect nothing is drawn, not even the image.
        val displayRect = getDisplayRect() ?: return // No display rect yet
        this.tmpDispRect = displayRect

        backgroundPaint.color = Color.WHITE
        canvas.drawRect(tmpDispRect, backgroundPaint)
        super.onDraw(canvas)

        if (mPicture != null) {
            pic = mPicture!!
            // Example: a 1000x500 picture and a display rect of 0,0,2000,2000 give scale 2 and a
            // 2000x1000 result, shifted down by 500 to centre it.
            picMatrix.setRectToRect(picRect, tmpDispRect, Matrix.ScaleToFit.CENTER)
            // Replaces the canvas matrix, so picture coordinates land where the zoomed and panned
            // image is.
            canvas.setMatrix(picMatrix)
            pic.draw(canvas)
        }
    }
}
