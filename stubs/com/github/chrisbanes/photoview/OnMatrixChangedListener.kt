// Stand-in for PhotoView 2.x (com.github.chrisbanes.photoview, not served): the callback told the
// displayed rectangle of the image each time the zoom/pan matrix changes.
package com.github.chrisbanes.photoview

import android.graphics.RectF

interface OnMatrixChangedListener {
    fun onMatrixChanged(rect: RectF)
}
