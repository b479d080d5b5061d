// Stand-in for PhotoView 2.x (com.github.chrisbanes.photoview, not served): an ImageView whose
// drawable is fitted into the view (centre inside) and then zoomed and panned through the image
// matrix by its PhotoViewAttacher (pinch or double tap to zoom, drag to pan). Only the members the
// app calls; the app's subclasses also call the four-argument ImageView constructor.
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView

open class PhotoView : ImageView {

    private var _attacher: PhotoViewAttacher? = null

    /** The helper that owns the zoom/pan matrix and handles the touch gestures. */
    val attacher: PhotoViewAttacher
        get() = _attacher!!

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { init() }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, attrs, defStyleAttr, defStyleRes) { init() }

    private fun init() {
        _attacher = PhotoViewAttacher(this)
        super.setScaleType(ScaleType.MATRIX)
        attacher.update()
    }

    var mediumScale: Float
        get() = attacher.mediumScale
        set(value) { attacher.mediumScale = value }
    var maximumScale: Float
        get() = attacher.maximumScale
        set(value) { attacher.maximumScale = value }

    /** The drawable's rectangle in view coordinates, or null without a drawable. Both call forms are used. */
    @get:JvmName("displayRectOrNull")
    val displayRect: RectF?
        get() = attacher.displayRect

    fun getDisplayRect(): RectF? = attacher.displayRect

    fun setOnMatrixChangeListener(listener: OnMatrixChangedListener?) {
        attacher.setOnMatrixChangeListener(listener)
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // ImageView's constructor may set a drawable before the attacher exists.
        _attacher?.update()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        _attacher?.update()
    }
}
