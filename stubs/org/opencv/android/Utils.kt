// Stand-in for OpenCV's Android helper org.opencv.android.Utils (Android-only, not in Debian's
// OpenCV jar): copies pixels between a Bitmap and a Mat through Bitmap.getPixels/setPixels and
// Mat.get/put. Mats are RGBA (CV_8UC4) as on Android; matToBitmap also takes gray and RGB.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

object Utils {

    /** Fills [mat] with the bitmap's pixels as an 8-bit RGBA Mat of the bitmap's size. */
    @JvmStatic
    fun bitmapToMat(bitmap: Bitmap, mat: Mat) {
        val w = bitmap.width
        val h = bitmap.height
        val colors = IntArray(w * h)
        bitmap.getPixels(colors, 0, w, 0, 0, w, h)
        val bytes = ByteArray(w * h * 4)
        for (i in colors.indices) {
            val c = colors[i]
            bytes[i * 4] = (c shr 16).toByte()
            bytes[i * 4 + 1] = (c shr 8).toByte()
            bytes[i * 4 + 2] = c.toByte()
            bytes[i * 4 + 3] = (c ushr 24).toByte()
        }
        mat.create(h, w, CvType.CV_8UC4)
        mat.put(0, 0, bytes)
    }

    /** Writes an 8-bit gray, RGB or RGBA Mat into a bitmap of the same size. */
    @JvmStatic
    fun matToBitmap(mat: Mat, bitmap: Bitmap) {
        val w = mat.cols()
        val h = mat.rows()
        require(w == bitmap.width && h == bitmap.height) { "Mat and Bitmap sizes differ" }
        val channels = mat.channels()
        require(mat.depth() == CvType.CV_8U && channels in intArrayOf(1, 3, 4)) { "Mat must be CV_8UC1, CV_8UC3 or CV_8UC4" }
        val source = if (mat.isContinuous) mat else mat.clone()
        val bytes = ByteArray(w * h * channels)
        source.get(0, 0, bytes)
        val colors = IntArray(w * h)
        for (i in colors.indices) {
            val o = i * channels
            val r = bytes[o].toInt() and 0xff
            val g = if (channels == 1) r else bytes[o + 1].toInt() and 0xff
            val b = if (channels == 1) r else bytes[o + 2].toInt() and 0xff
            val a = if (channels == 4) bytes[o + 3].toInt() and 0xff else 0xff
            colors[i] = (a shl 24) or (r shl 16) or (g shl 8) or b
        }
        bitmap.setPixels(colors, 0, w, 0, 0, w, h)
    }
}
