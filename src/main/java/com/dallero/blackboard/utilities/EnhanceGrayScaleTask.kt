/*
 * Turns a bitmap into an enhanced bitmap through OpenCV Mats and a native function. The sign of
 * the setting picks how the one-channel input is made: a color-to-gray conversion for zero or
 * above, the native invertImage below zero. The enhance function then always receives the absolute
 * value and writes into a fresh Mat, which is copied into a new ARGB_8888 bitmap. Every Mat is
 * released before returning.
 */
package com.dallero.blackboard.utilities

import android.graphics.Bitmap
import com.dallero.blackboard.sync.util.TaskForResult
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import kotlin.math.abs

class EnhanceGrayScaleTask : TaskForResult<EnhanceArgs, Bitmap>() {

    override fun doInBackground(param: EnhanceArgs): Bitmap {

        val origMat = Mat()
        Utils.bitmapToMat(param.bitmap, origMat)

        val grayMat = Mat()
        // For example, a setting of -3 inverts the image and then enhances it with 3, while 3
        // converts it to gray and enhances it with 3.
        if(param.settingValue >= 0) {
            Imgproc.cvtColor(origMat, grayMat, Imgproc.COLOR_RGB2GRAY)
        }
        else {
            invertImage(origMat.nativeObjAddr, grayMat.nativeObjAddr)
        }

        val resultMat = Mat()
        param.enhanceFn(grayMat.nativeObjAddr, abs(param.settingValue), resultMat.nativeObjAddr)

        // The output size comes from resultMat, so enhanceFn must fill it; matToBitmap needs the
        // bitmap and the Mat to match in size.
        val bmpOutput = Bitmap.createBitmap(resultMat.width(), resultMat.height(), Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(resultMat, bmpOutput)
        resultMat.release() //ensure that Mat is not memory leaking

        grayMat.release()
        origMat.release()

        return bmpOutput
    }

    /**
     * This is a JNI method, so it can only be called after the native library defining it is
     * loaded.
     */
    private external fun invertImage(imageAddressInput: Long, resultMat: Long)
}
