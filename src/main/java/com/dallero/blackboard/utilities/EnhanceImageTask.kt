/*
 * Runs the native enhance function straight on the bitmap's Mat, with the setting passed unchanged
 * and no gray or invert step. The input Mat is released as soon as the function returns. The
 * result Mat is then copied into a new ARGB_8888 bitmap sized from it and released.
 */
package com.dallero.blackboard.utilities

import android.graphics.Bitmap
import com.dallero.blackboard.sync.util.TaskForResult
import org.opencv.android.Utils
import org.opencv.core.Mat

class EnhanceImageTask : TaskForResult<EnhanceArgs, Bitmap>() {

    override fun doInBackground(param: EnhanceArgs): Bitmap {

        val resultMat = Mat()

        val inputMat = Mat()
        Utils.bitmapToMat(param.bitmap, inputMat)
        param.enhanceFn(inputMat.nativeObjAddr, param.settingValue, resultMat.nativeObjAddr)
        inputMat.release() //ensure that Mat is not memory leaking

        // The width and height come from the result, so the enhanced image may differ in size from
        // the input.
        val bmpOutput = Bitmap.createBitmap(resultMat.width(), resultMat.height(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(resultMat, bmpOutput)
        resultMat.release() //ensure that Mat is not memory leaking

        return bmpOutput
    }
}
