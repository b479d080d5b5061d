/*
 * Renders ink to a bitmap as a TaskForResult job. doInBackground passes the ink and its flag to
 * InkToBitmap and returns true with that bitmap, or false with a 1x1 placeholder if cancelled.
 */
package com.dallero.blackboard.sync.rendering

import android.graphics.Bitmap
import android.util.Log

import com.dallero.blackboard.sync.inking.IRenderInk
import com.dallero.blackboard.sync.util.TaskForResult

class InkRenderer: TaskForResult<Pair<IRenderInk, Boolean>, Pair<Boolean, Bitmap>>() {
    companion object {
        val TAG = InkRenderer::class.java.simpleName
    }

    override fun doInBackground(param: Pair<IRenderInk, Boolean>): Pair<Boolean, Bitmap> {
        val (inkFile, resizeFlag) = param
        // Cancellation is checked only once, before rendering starts.
        if (isCancelled)
            return logAndExit("The task was canceled.")

        return Pair(true, InkToBitmap(inkFile, resizeFlag))
    }

    fun logAndExit(reason: String): Pair<Boolean, Bitmap> {
        Log.e(TAG, reason)
        // Failure still yields a bitmap, so callers must check the Boolean first.
        return Pair(false, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
    }
}
