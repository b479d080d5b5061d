/*
 * Loads a photo from the path given in the launching intent, shows a copy of it capped at 2048px,
 * and lets the user drag four corner handles before native code crops and perspective-warps the
 * full-resolution image. When the window first gains focus, the displayed image's size and its
 * margins inside the preview view are measured. A background task then runs native quad detection
 * on the image resized to that displayed size, and its result places the handles. Corner positions
 * move between three spaces: view coordinates for the overlay, displayed-image coordinates
 * (margins removed) for placing and resetting handles, and full-bitmap coordinates for the crop.
 * On continue, a valid quad is scaled up, the crop overwrites the source file as JPEG, and the
 * image editor is started with the same path.
 */
package com.dallero.blackboard.activities

import android.content.Intent
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.util.DisplayMetrics
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dallero.blackboard.R
import com.dallero.blackboard.model.KDIQuad
import com.dallero.blackboard.utilities.ExtraKeyStrings
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.activity_camera_preview.*
import org.opencv.android.Utils
import org.opencv.core.CvException
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc

@Suppress("KDocUnresolvedReference")
class CameraPreviewActivity : AppCompatActivity() {

    companion object {
        // Used to load the 'native-lib' library when this class is loaded.
        init {
            System.loadLibrary("native-lib")
        }
    }

    /** Used if file is to be edited */
    private var toEditDocId: String? = null
    /**
     * Full-resolution RGB image decoded in onCreate; detection and cropping both read this, never
     * the downscaled preview copy.
     */
    private lateinit var bitmap: Bitmap
    /**
     * Gaps in view pixels between the preview view's edges and the displayed image, set in
     * onWindowFocusChanged; added when placing handles and subtracted when reading them back.
     */
    private var proportionateWidth = 0
    private var proportionateHeight = 0

    /**
     * Full-bitmap pixels per preview-view pixel along each axis; getScaledQuadFromCropper uses the
     * larger of the two.
     */
    private var imageToImageViewWidthScale = 0.0
    private var imageToImageViewHeightScale = 0.0

    /**
     * Last quad placed by positionCropper, in displayed-image coordinates. It stays null until
     * detection finishes, which is what lets onWindowFocusChanged start detection only once and
     * what the reset actions return to.
     */
    private var initialQuad: KDIQuad? = null

    /** A native method that is implemented by the 'native-lib' native library,
     * which is packaged with this application.
     */
    private external fun getDeviceQuad(imageAddressInput: Long): KDIQuad?
    private external fun getCroppedAndWarpedImage(imageAddressInput: Long, kdiQuad: KDIQuad, resultMat: Long)


    //__________________________________________________________________________________________________________________________
    // ACTIVITY LIFECYCLE CALLBACKS
    //__________________________________________________________________________________________________________________________

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_preview)

        // Check for editing doc ID
        if (intent.hasExtra(ExtraKeyStrings.DOCUMENT_ID)) {
            toEditDocId = intent.getStringExtra(ExtraKeyStrings.DOCUMENT_ID)
        }

        // Crash prevention
        val filePath = intent.getStringExtra(ExtraKeyStrings.IMAGE_PATH)
        // A missing or unreadable file gives an empty Mat, on which cvtColor throws CvException. A
        // null path surfaces as NullPointerException. Either way the activity closes.
        try {
            val mat = Imgcodecs.imread(filePath)
            val rgbMat = Mat()
            // imread gives BGR channel order; converting to RGB lets matToBitmap produce the right
            // colours.
            Imgproc.cvtColor(mat, rgbMat, Imgproc.COLOR_BGR2RGB)
            bitmap = Bitmap.createBitmap(rgbMat.width(), rgbMat.height(), Bitmap.Config.ARGB_8888)
            Utils.matToBitmap(rgbMat, bitmap)
        } catch (e: IllegalArgumentException) {
            finish()
            return
        } catch (e: NullPointerException) {
            finish()
            return
        } catch (e: CvException) {
            finish()
            return
        }
        // Example: a 4000x3000 photo gives ratios 0.512 and 0.683, so min 0.512 and a 2048x1536
        // preview; an image within 2048px on both sides is shown as is.
        var displayedBitmap = bitmap
        // Hardcode a 2048px size limit
        if (bitmap.width > 2048 || bitmap.height > 2048) {
            val widthRatio = 2048.0 / bitmap.width
            val heightRatio = 2048.0 / bitmap.height
            val minRatio = min(widthRatio, heightRatio)
            val newWidth = (bitmap.width * minRatio).roundToInt()
            val newHeight = (bitmap.height * minRatio).roundToInt()
            displayedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
        }
        imagePreviewView.setImageBitmap(displayedBitmap)
        // All four handles share one listener, so dragging any of them redraws the overlay from
        // the current handle centres.
        topLeftView.onPositionChanged = onPositionChanged
        topRightView.onPositionChanged = onPositionChanged
        bottomLeftView.onPositionChanged = onPositionChanged
        bottomRightView.onPositionChanged = onPositionChanged
        // Before detection has placed the cropper there is no quad to return to, so reset does nothing.
        resetFrameButton.setOnClickListener { initialQuad?.let { positionCropper(it) } }

        continueButton.setOnClickListener {
            // Only a quad the overlay reports as valid is cropped; otherwise a dialog offers to
            // put the handles back at initialQuad.
            if (previewGlimmerView.isValidQuad) {
                // Get scaled bitmap then launch activity
                val scaledQuad = getScaledQuadFromCropper()
                val intent = Intent(this, ImageEditorActivity::class.java)
                val croppedBitmap = cropBitmap(scaledQuad)

                // The cropped JPEG replaces the source image at the same path, and that path is
                // what the editor receives; quality 100 keeps compression loss minimal.
                val file = File(filePath)
                val outputStream = FileOutputStream(file)
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                outputStream.close()

                intent.putExtra(ExtraKeyStrings.IMAGE_PATH, filePath)
                if (toEditDocId != null) {
                    intent.putExtra(ExtraKeyStrings.DOCUMENT_ID, toEditDocId)
                }

                startActivity(intent)     // Switch to Image Editor Activity
            } else {
                val alertBuilder = AlertDialog.Builder(this)
                alertBuilder.setTitle(getString(R.string.invalid_crop))
                    .setMessage(getString(R.string.invalid_crop_msg))
                    .setPositiveButton(getString(R.string.reset_frame)) { alertDialog, _ ->
                        initialQuad?.let { positionCropper(it) }
                        alertDialog.dismiss()
                    }
                    .setNegativeButton(getString(R.string.cancel)) { alertDialog, _ ->
                        alertDialog.dismiss()
                    }
                val alertDialog = alertBuilder.create()
                // Dialog buttons exist only once the dialog is shown, so their colours are set in
                // the show listener.
                alertDialog.setOnShowListener {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
                }
                alertDialog.show()
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus can change many times; measuring and detection run only while no quad has been
        // placed. Here the view has its laid-out size, which it lacks in onCreate.
        if (hasFocus && initialQuad == null) {
            val matrixPointBuffer = FloatArray(9)
            val matrixPreview = imagePreviewView.imageMatrix
            matrixPreview.getValues(matrixPointBuffer)
            val drawable = imagePreviewView.drawable
            // Entries 0 and 4 of the image matrix are its x and y scale factors, so these are the
            // on-screen size of the drawable, which is the downscaled copy when the source
            // exceeded 2048px.
            val widthImg = Math.round(drawable.intrinsicWidth * matrixPointBuffer[0])
            val heightImg = Math.round(drawable.intrinsicHeight * matrixPointBuffer[4])
            // Example: a 1080x1920 view showing a 1080x810 image gives margins 0 and (1920-810)/2
            // = 555.
            proportionateWidth = (imagePreviewView.width - widthImg) / 2
            proportionateHeight = (imagePreviewView.height - heightImg) / 2

            // Set image-imageview scales
            imageToImageViewWidthScale = bitmap.width.toDouble() / imagePreviewView.width
            // These ratios use the full bitmap, not the displayed copy, so the 2048px cap does not
            // change the mapping back to original pixels.
            imageToImageViewHeightScale = bitmap.height.toDouble() / imagePreviewView.height

            // Detection gets a mutable ARGB copy converted to a four-channel Mat, together with
            // the displayed size.
            val mat = Mat()
            Utils.bitmapToMat(bitmap.copy(Bitmap.Config.ARGB_8888, true), mat)
            FindDeviceQuad(mat, widthImg.toDouble(), heightImg.toDouble()).execute()
        }
    }

    //__________________________________________________________________________________________________________________________
    // FRAME OPERATIONS
    //__________________________________________________________________________________________________________________________

    private val onPositionChanged = { _: Float, _: Float ->
        previewGlimmerView.quad = getQuadFromCropper()
        previewGlimmerView.scale = 1.0f
    }

    /**
     * Builds a centred axis-aligned rectangle in displayed-image coordinates: width is
     * WIDTH_COVERAGE of the displayed width, height is HEIGHT_WIDTH_RATIO times that width less
     * both vertical margins.
     */
    private fun getManualScanQuad(displayedWidth: Int, displayedHeight: Int): KDIQuad {
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val width = displayedWidth * CameraCaptureActivity.WIDTH_COVERAGE         // 90% of displayed width
        val height = CameraCaptureActivity.HEIGHT_WIDTH_RATIO * width - (proportionateHeight * 2)
        val centerX = displayedWidth / 2
        val centerY = displayedHeight / 2
        val halfWidth = (width / 2).toInt()
        val halfHeight = (height / 2).toInt()
        // Halving truncates; e.g. displayed width 1080 and rectangle width 972 give left 540-486 =
        // 54 and right 1026.
        val left = centerX - halfWidth
        val top = centerY - halfHeight
        val right = centerX + halfWidth
        val bottom = centerY + halfHeight
        return KDIQuad(true, left, top, right, top, left, bottom, right, bottom)
    }

    /** Places the cropper at the screen-referenced coordinates */
    fun positionCropper(quad: KDIQuad) {
        val quadToPosition: KDIQuad
        // A detected quad is used as is; otherwise the handles' current positions, converted to
        // displayed-image coordinates, become the quad, so the handles stay put. Either branch
        // sets initialQuad, which ends the detection guard in onWindowFocusChanged and fixes what
        // reset returns to.
        if (quad.hasQuad) {
            quadToPosition = quad
            initialQuad = quad
        } else {
            quadToPosition = getUnfoundQuadFromCropper()
            initialQuad = quadToPosition
        }

        // Each handle is offset by half its size so its centre lands on the corner, then shifted
        // by the margins from displayed-image into view coordinates.
        topLeftView.x = ((quadToPosition.topLeft.x - (topLeftView.width / 2)) + proportionateWidth).toFloat()
        topLeftView.y = ((quadToPosition.topLeft.y - (topLeftView.height / 2)) + proportionateHeight).toFloat()

        topRightView.x = ((quadToPosition.topRight.x - (topRightView.width / 2)) + proportionateWidth).toFloat()
        topRightView.y = ((quadToPosition.topRight.y - (topRightView.height / 2)) + proportionateHeight).toFloat()

        bottomLeftView.x = ((quadToPosition.bottomLeft.x - (bottomLeftView.width / 2)) + proportionateWidth).toFloat()
        bottomLeftView.y = ((quadToPosition.bottomLeft.y - (bottomLeftView.height / 2)) + proportionateHeight).toFloat()

        bottomRightView.x = ((quadToPosition.bottomRight.x - (bottomRightView.width / 2)) + proportionateWidth).toFloat()
        bottomRightView.y = ((quadToPosition.bottomRight.y - (bottomRightView.height / 2)) + proportionateHeight).toFloat()

        // The overlay quad is read back from the handles, so it matches their integer-rounded
        // centres.
        previewGlimmerView.quad = getQuadFromCropper()
        previewGlimmerView.scale = 1.0f
    }

    /** Returns the coordinates of the cropper relative to the screen */
    private fun getQuadFromCropper(): KDIQuad {
        // TopLeft
        val topLeftX = topLeftView.x.toInt() + (topLeftView.width / 2)
        val topLeftY = topLeftView.y.toInt() + (topLeftView.height / 2)
        // TopRight
        val topRightX = topRightView.x.toInt() + (topRightView.width / 2)
        val topRightY = topRightView.y.toInt() + (topRightView.height / 2)
        // BottomLeft
        val bottomLeftX = bottomLeftView.x.toInt() + (bottomLeftView.width / 2)
        val bottomLeftY = bottomLeftView.y.toInt() + (bottomLeftView.height / 2)
        // BottomRight
        val bottomRightX = bottomRightView.x.toInt() + (bottomRightView.width / 2)
        val bottomRightY = bottomRightView.y.toInt() + (bottomRightView.height / 2)
        // These are handle centres in the parent view's coordinates, margins included, the space
        // the overlay draws in.
        return KDIQuad(true, topLeftX, topLeftY, topRightX, topRightY, bottomLeftX, bottomLeftY, bottomRightX, bottomRightY)
    }

    /** Returns the coordinates of the cropper relative to the displayed image */
    private fun getUnfoundQuadFromCropper(): KDIQuad {
        // TopLeft
        val topLeftX = (topLeftView.x.toInt() - proportionateWidth) + (topLeftView.width / 2)
        val topLeftY = (topLeftView.y.toInt() - proportionateHeight) + (topLeftView.height / 2)
        // TopRight
        val topRightX = (topRightView.x.toInt() - proportionateWidth) + (topRightView.width / 2)
        val topRightY = (topRightView.y.toInt() - proportionateHeight) + (topRightView.height / 2)
        // BottomLeft
        val bottomLeftX = (bottomLeftView.x.toInt() - proportionateWidth) + (bottomLeftView.width / 2)
        val bottomLeftY = (bottomLeftView.y.toInt() - proportionateHeight) + (bottomLeftView.height / 2)
        // BottomRight
        val bottomRightX = (bottomRightView.x.toInt() - proportionateWidth) + (bottomRightView.width / 2)
        val bottomRightY = (bottomRightView.y.toInt() - proportionateHeight) + (bottomRightView.height / 2)
        // Same centres as getQuadFromCropper less the margins, giving displayed-image coordinates,
        // the space positionCropper expects.
        return KDIQuad(true, topLeftX, topLeftY, topRightX, topRightY, bottomLeftX, bottomLeftY, bottomRightX, bottomRightY)
    }

    /** Returns the coordinates of the cropper scaled to reference original image */
    @Suppress("MemberVisibilityCanBePrivate")
    fun getScaledQuadFromCropper(): KDIQuad {
        // One ratio serves both axes; when the image is fitted uniformly inside the view, the
        // larger ratio belongs to the axis it fills. Example: bitmap 4000x3000 in a 1080x1920 view
        // gives 3.70 and 1.56, so 3.70, and a handle centre at displayed x 540 maps to 2000.
        var scale = imageToImageViewWidthScale
        // As a negated comparison, a tie or a NaN width ratio selects the height ratio.
        if (!(scale > imageToImageViewHeightScale)) {
            scale = imageToImageViewHeightScale
        }
        // TopLeft
        val topLeftX = (((topLeftView.x.toInt() - proportionateWidth) + (topLeftView.width / 2)) * scale).toInt()
        val topLeftY = (((topLeftView.y.toInt() - proportionateHeight) + (topLeftView.height / 2)) * scale).toInt()
        // TopRight
        val topRightX = (((topRightView.x.toInt() - proportionateWidth) + (topRightView.width / 2)) * scale).toInt()
        val topRightY = (((topRightView.y.toInt() - proportionateHeight) + (topRightView.height / 2)) * scale).toInt()
        // BottomLeft
        val bottomLeftX = (((bottomLeftView.x.toInt() - proportionateWidth) + (bottomLeftView.width / 2)) * scale).toInt()
        val bottomLeftY = (((bottomLeftView.y.toInt() - proportionateHeight) + (bottomLeftView.height / 2)) * scale).toInt()
        // BottomRight
        val bottomRightX = (((bottomRightView.x.toInt() - proportionateWidth) + (bottomRightView.width / 2)) * scale).toInt()
        val bottomRightY = (((bottomRightView.y.toInt() - proportionateHeight) + (bottomRightView.height / 2)) * scale).toInt()
        return KDIQuad(true, topLeftX, topLeftY, topRightX, topRightY, bottomLeftX, bottomLeftY, bottomRightX, bottomRightY)
    }

    //__________________________________________________________________________________________________________________________
    // DEVICE DETECTION
    //__________________________________________________________________________________________________________________________

    inner class FindDeviceQuad(image: Mat, val width: Double, val height: Double) : AsyncTask<Void, Void, KDIQuad>() {
        /**
         * Detection runs off the main thread; its result is applied on the main thread in
         * onPostExecute.
         */
        private val currentImage: Mat = image
        override fun doInBackground(vararg p0: Void): KDIQuad? {
            val resized = Mat()
            val newSize = Size(width, height)
            // Resizing to the displayed size makes the native detector return corners in
            // displayed-image coordinates.
            Imgproc.resize(currentImage, resized, newSize)
            val quad = getDeviceQuad(resized.nativeObjAddr)
            // The native code reads the resized Mat through its address, so it is freed only after
            // the call returns.
            resized.release()
            return quad
        }

        override fun onPostExecute(result: KDIQuad?) {
            super.onPostExecute(result)
            // A null result throws here; a quad with hasQuad false instead keeps the handles where
            // they are.
            positionCropper(result!!)
        }
    }

    /**
     * Converts a mutable ARGB copy of the full bitmap to a Mat, lets native code write the
     * cropped, warped result into croppedMat by address, then copies that into a new bitmap of the
     * result's size. scaledQuad must be in full-bitmap coordinates, as getScaledQuadFromCropper
     * returns.
     */
    fun cropBitmap(scaledQuad: KDIQuad): Bitmap {
        // Convert bitmap
        val bitmapMat = Mat()
        Utils.bitmapToMat(bitmap.copy(Bitmap.Config.ARGB_8888, true), bitmapMat)
        // Crop and warp
        val croppedMat = Mat()
        getCroppedAndWarpedImage(bitmapMat.nativeObjAddr, scaledQuad, croppedMat.nativeObjAddr)
        // The source Mat is released only once the native call has written its output.
        bitmapMat.release()
        val resultBitmap = Bitmap.createBitmap(croppedMat.width(), croppedMat.height(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(croppedMat, resultBitmap)
        return resultBitmap
    }
}
