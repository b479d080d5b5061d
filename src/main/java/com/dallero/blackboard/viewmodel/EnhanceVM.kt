package com.dallero.blackboard.viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.dallero.blackboard.sync.util.TaskForResult
import com.dallero.blackboard.utilities.EnhanceArgs
import com.dallero.blackboard.utilities.EnhanceGrayScaleTask
import com.dallero.blackboard.utilities.EnhanceImageTask

import io.reactivex.Single

import java.io.IOException

class EnhanceVM {
    /**
     * Loads the native library once, when the class is first initialised and before either
     * external function can be called. If it is missing, UnsatisfiedLinkError is thrown.
     */
    companion object {
        init {
            System.loadLibrary("native-lib")
        }
    }


    /**
     * enhances a copy of the image at [baseImagePath] using the given [level]
     *      positive levels enhance contrast, negative levels enhance grayscale,
     *      0 returns the image unchanged
     * @param[level] - enhancement amount
     * @param[baseImagePath] - full path to source image
     * @return enhanced copy as `Bitmap` or error
     */
    fun enhance(level : Int, baseImagePath: String)
            = BitmapFactory.decodeFile(baseImagePath)?.let { enhance(level, it) }
                    ?: throw IOException("Image file decode failed.")



    /**
     * enhances a copy of [baseImage] using the given [level]
     *      positive levels enhance contrast, negative levels enhance grayscale,
     *      0 returns the image unchanged
     * @param[level] - enhancement amount
     * @param[baseImage] - source image
     * @return enhanced copy as `Bitmap`
     */
    fun enhance(level: Int, baseImage: Bitmap): Single<Bitmap> {

        // Both vals are assigned in each non-zero branch. Level 0 returns before they are used.
        val task : TaskForResult<EnhanceArgs, Bitmap>
        val nativeFun : (imgAddress: Long, clipLimit: Int, matAddress: Long) -> Unit


        //select enhancement task and native function
        when {
            // Positive levels use the contrast task and the native enhanceImage.
            level > 0 -> {
                task = EnhanceImageTask()
                nativeFun = this::enhanceImage
            }
            // Negative levels use the grayscale task. The level is passed on unchanged, sign
            // included.
            level < 0 -> {
                task = EnhanceGrayScaleTask()
                nativeFun = this::enhanceImageGrayscale
            }
            else -> return Single.just(baseImage)
        }


        //enhance image
        val args = EnhanceArgs(level, baseImage, nativeFun)
        // No work starts until subscription. The result is delivered only through the task's
        // onComplete callback.
        return Single.create { emitter ->
            task
                    .onComplete{ result ->
                        emitter.onSuccess(result)
                    }
                    .execute(args)
        }
    }





    /**
     * Increase the contrast of the image by calling native functions via JNI.
     *
     * @param imgPtr Pointer to the native address of the Mat object holding
     * the image.
     *
     * @param clipLimit Amount of contrast to be added to the image.
     *
     * @param resultPtr Pointer to the result Mat that will hold the image data.
     */
    private external fun enhanceImage(imgPtr: Long, clipLimit: Int, resultPtr: Long)


    /**
     * Enhance the image in grayscale by calling native functions via JNI.
     *
     * @param imgPtr Pointer to the native address of the Mat object holding
     * the image.
     *
     * @param clipLimit Amount of contrast to be added to the image.
     *
     * @param resultPtr Pointer to the result Mat that will hold the image data.
     */
    private external fun enhanceImageGrayscale(imgPtr: Long, clipLimit: Int, resultPtr: Long)
}
