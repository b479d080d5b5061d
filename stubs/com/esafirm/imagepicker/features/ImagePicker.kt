// Stand-in for the esafirm image picker library (not served): the builder the app calls opens the
// system's image chooser (ACTION_GET_CONTENT, image/*) for a result, and getImages reads the
// picked images back from that result.
package com.esafirm.imagepicker.features

import android.app.Activity
import android.content.Intent
import com.esafirm.imagepicker.model.Image

class ImagePicker private constructor(private val activity: Activity) {

    private var returnMode = ReturnMode.NONE
    private var single = false
    private var showCamera = true
    private var theme = 0

    fun returnMode(mode: ReturnMode): ImagePicker = apply { returnMode = mode }

    fun single(): ImagePicker = apply { single = true }

    fun showCamera(show: Boolean): ImagePicker = apply { showCamera = show }

    fun theme(themeResId: Int): ImagePicker = apply { theme = themeResId }

    /** Opens the image chooser; the result comes to the activity's onActivityResult with [requestCode]. */
    fun start(requestCode: Int) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !single)
        activity.startActivityForResult(intent, requestCode)
    }

    companion object {
        @JvmStatic
        fun create(activity: Activity): ImagePicker = ImagePicker(activity)

        /** The images picked, from a chooser result (its clip data, or its single data URI). */
        @JvmStatic
        fun getImages(data: Intent?): List<Image> {
            if (data == null) return emptyList()
            val clip = data.clipData
            val uris = if (clip != null) (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
                       else listOfNotNull(data.data)
            return uris.map { Image(it, it.lastPathSegment ?: "") }
        }
    }
}
