/*
 * Turns a camera Image in YUV_420_888 format into an OpenCV Mat, then into an upright RGBA Mat.
 * imageToMat first packs the three planes into one planar byte array with the Y plane, then U,
 * then V, and wraps it in a single-channel Mat. normalize then takes that Mat or a 3-channel BGR
 * Mat, converts it to RGBA, and rotates it by the sensor orientation.
 */
package com.dallero.blackboard.utilities

import android.graphics.ImageFormat
import android.media.Image
import android.os.Build
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

class ImageUtils {

    /**
     * The result is the raw I420 layout, so pass it to normalize to get a viewable image.
     */
    fun imageToMat(image: Image): Mat {
        val origWidth = image.width
        val origHeight = image.height
        val data = yuv420ToByteArray(image, origWidth, origHeight)

        // The Mat has height * 1.5 rows: full-size Y rows, then a quarter-size U plane and a
        // quarter-size V plane. For 640x480 this is 720 rows of 640 bytes.
        val mat = Mat(origHeight + origHeight / 2, origWidth, CvType.CV_8UC1)
        mat.put(0, 0, data)
        return mat
    }

    /**
     * Copies each plane row by row, skipping row padding and chroma interleaving, so the output is
     * tightly packed.
     */
    private fun yuv420ToByteArray(image: Image, width: Int, height: Int): ByteArray {
        val planes = image.planes
        // YUV_420_888 reports 12 bits per pixel, so 640x480 needs 460800 bytes.
        var out = ByteArray(width * height * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8)
        val rawDataTemp = ByteArray(planes[0].rowStride)

        try {
            var output_index = 0

            for (plane in planes.indices) {
                val buffer = planes[plane].buffer
                val rowStride = planes[plane].rowStride
                // Strides might not equal width for chroma channels
                val pixelStride = planes[plane].pixelStride

                // Chroma planes are subsampled by two in each direction, so for 640x480 they are
                // 320x240.
                val shift = if (plane == 0) 0 else 1
                val temp_width = width shr shift
                val temp_height = height shr shift

                for (row in 0 until temp_height) {
                    // A pixel stride of 1 means the row's samples are contiguous, so they can be
                    // bulk-copied and the rest of the stride skipped.
                    if (pixelStride == ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8) {
                        val length = temp_width
                        buffer.get(out, output_index, length)
                        if (row < temp_height - 1) {
                            buffer.position(buffer.position() + rowStride - length)
                        }
                        output_index += length
                    } else {
                        // The last row may be shorter than the row stride
                        if (row == temp_height - 1) {
                            // The buffer can end before a full row stride on the last row, so only
                            // the bytes up to the last sample are read.
                            buffer.get(rawDataTemp, 0, width - pixelStride + 1)
                        } else {
                            buffer.get(rawDataTemp, 0, rowStride)
                        }

                        for (col in 0 until temp_width)
                            out[output_index++] = rawDataTemp[col * pixelStride]
                    }
                }
            }
        } catch (e: Exception) {
        }

        return out
    }

    /**
     * YUV input gives 4 output channels through the I420 path, or the NV21 path on Lollipop and
     * older. BGR input gets an alpha channel, and then red and blue are swapped to give RGBA.
     */
    fun normalize(src: Mat, sensorOrientation: Int): Mat {
        val normalized: Mat = Mat()

        if (src.type() == CvType.CV_8UC1) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                Imgproc.cvtColor(src, normalized, Imgproc.COLOR_YUV2BGRA_I420)
                Imgproc.cvtColor(normalized, normalized, Imgproc.COLOR_BGR2RGBA)
            } else {
                Imgproc.cvtColor(src, normalized, Imgproc.COLOR_YUV2BGRA_NV21)
            }
        } else if (src.type() == CvType.CV_8UC3) {
            Imgproc.cvtColor(src, normalized, Imgproc.COLOR_BGR2BGRA)
            Imgproc.cvtColor(normalized, normalized, Imgproc.COLOR_BGR2RGBA)
        }

        // Rotates into a new Mat, so a sensor orientation of 90 turns a landscape frame into a
        // portrait one.
        if (sensorOrientation != 0) {
            val dst: Mat = Mat()
            when (sensorOrientation) {
                90 -> Core.rotate(normalized, dst, Core.ROTATE_90_CLOCKWISE)
                180 -> Core.rotate(normalized, dst, Core.ROTATE_180)
                270 -> Core.rotate(normalized, dst, Core.ROTATE_90_COUNTERCLOCKWISE)
            }
            return dst
        }
        return normalized
    }
}
