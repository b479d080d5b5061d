/*
 * Helpers for hiding the soft keyboard, moving the database and image files to app-specific
 * external storage, and fitting one rectangle into another.
 */
package com.dallero.blackboard.utilities

import android.app.Activity
import android.content.Context
import android.graphics.RectF
import android.view.inputmethod.InputMethodManager
import java.io.File

object Utilities {
    /**
     * Requires an Activity context; returns false when no view has focus, else whether the input
     * method hid the keyboard.
     */
    fun hideKeyboard(context: Context): Boolean {
        // Check if no view has focus:
        return (context as Activity).currentFocus?.let { currentFocus ->
            val inputMethodManager = context.getSystemService(
                Context.INPUT_METHOD_SERVICE
            ) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        } ?: false
    }

    fun moveDBToAppSpecificExternalStorage(context: Context) {
        val srcPath = File(context.filesDir, "default.realm")
        val dstPath = File(context.getExternalFilesDir(null), "default.realm")

        // Never overwrites: the move happens only when the source exists and the destination does
        // not, and the source is deleted after copying.
        if (srcPath.exists() && !dstPath.exists()) {
            srcPath.copyTo(dstPath)
            srcPath.delete()
        }
    }

    private fun moveFileToAppSpecificExternalStorage(context: Context, src: File) {
        val dstPath = File(context.getExternalFilesDir(null), src.name)
        // If a same-named file is already there, the source stays in internal storage untouched.
        if (!dstPath.exists()) {
            val file = File(src.absolutePath)
            file.copyTo(File(context.getExternalFilesDir(null), src.name))
            file.delete()
        }
    }

    fun moveImageDataToAppSpecificExternalStorage(context: Context) {
        // A null or empty listing does nothing; only .jpg, .ink and .png files are moved.
        context.filesDir!!.listFiles().takeIf { it?.size ?: 0 > 0}?.also {
            it.forEach {
                when {
                    it.absolutePath.endsWith(".jpg") -> moveFileToAppSpecificExternalStorage(context, it)
                    it.absolutePath.endsWith(".ink") -> moveFileToAppSpecificExternalStorage(context, it)
                    it.absolutePath.endsWith(".png") -> moveFileToAppSpecificExternalStorage(context, it)
                }
            }
        }
    }
}

// scales this rectangle to fit into bound, keeping the aspect ratio and centering it
fun RectF.fitInto(bound: RectF): RectF {
    // Example: 200x100 into 400x400 gives scale 2 and RectF(0, 100, 400, 300); dx and dy are not
    // added to bound.left or bound.top.
    val scale = Math.min(bound.width() / width(), bound.height() / height())
    val scaleWidth = width() * scale
    val scaleHeight = height() * scale
    val dx = (bound.width() - scaleWidth) / 2
    val dy = (bound.height() - scaleHeight) / 2
    return RectF(dx, dy, scaleWidth + dx, scaleHeight + dy)
}
