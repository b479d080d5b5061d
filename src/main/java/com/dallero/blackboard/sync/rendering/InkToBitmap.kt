package com.dallero.blackboard.sync.rendering

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Picture
import android.graphics.Rect
import android.util.Size

import com.dallero.blackboard.sync.inking.IRenderInk

const val MAX_RENDER_DIMEN = 4320

/**
 * Returns a Bitmap representation of a [IRenderInk]
 */
fun InkToBitmap(inkFile: IRenderInk, showPage: Boolean): Bitmap {
    // The same clamp runs in InkToPicture, so the bitmap matches the recorded picture's size and
    // nothing is scaled or cropped.
    val rs = guardBitmapSizeExceptions(RenderSettings.fromInkFile(inkFile))

    return InkToPicture(inkFile, showPage, inkFile.lineWidth()).run {
        PictureToBitmap(this, Size(rs.width, rs.height))
    }
}

/**
 * Returns a Bitmap from an Android Picture of a given [Size]
 */
fun PictureToBitmap(pic: Picture, size: Size): Bitmap =
    Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).apply {
        pic.draw(Canvas(this))
    }

/**
 * Draws the ink
 *
 * @param showPage fills the page with its background color before drawing the strokes
 *
 * @return Android [Picture] representation of an [IRenderInk]
 */
fun InkToPicture(
    inkFile: IRenderInk,
    showPage: Boolean,
    lineWidth: LineWidthSettings,
): Picture {

    val rs = guardBitmapSizeExceptions(RenderSettings.fromInkFile(inkFile))

    return Picture().apply {
        val pictureCanvas = beginRecording(rs.width,rs.height)

        // Without the page fill, pixels no stroke covers stay transparent in the ARGB_8888 bitmap.
        if (showPage) {
            Rect(0, 0, rs.width, rs.height)
                .run rect@{
                    Paint().apply {
                        color = rs.backgroundColor
                    }.run {
                        pictureCanvas.drawRect(this@rect, this)
                    }
                }
        }

        // Strokes are recorded after the page fill so they land on top of it.
        CompoundPathFactory(inkFile, rs, lineWidth).renderStrokes().forEach {
            pictureCanvas.drawCompoundPath(it)
        }
    }

}

private fun guardBitmapSizeExceptions(rs: RenderSettings): RenderSettings {
    // Clamps the larger side to MAX_RENDER_DIMEN, keeping the aspect ratio
    if ((rs.width >= MAX_RENDER_DIMEN || rs.height >= MAX_RENDER_DIMEN)) {
        // This branch is also taken at exactly MAX_RENDER_DIMEN. For example, 6000x3000 becomes
        // 4320x2160 and 3000x6000 becomes 2160x4320. toInt truncates the smaller side.
        val ratioWH = (rs.width.toFloat() / rs.height.toFloat())
        val ratioHW = (rs.height.toFloat() / rs.width.toFloat())
        if (rs.width > rs.height) {
            return rs.copy(width = MAX_RENDER_DIMEN, height = (MAX_RENDER_DIMEN * ratioHW).toInt())
        } else {
            return rs.copy(width = (MAX_RENDER_DIMEN * ratioWH).toInt(), height = MAX_RENDER_DIMEN)
        }
    }
    return rs
}
