/*
 * Runs a document-scanning camera screen: each preview frame is passed to a native detector, and
 * the quadrilateral it finds is drawn over the preview. Frames arrive in onImageAvailableListener,
 * which starts a FindDeviceQuad task only when none is running. The task maps the detected corners
 * into preview coordinates and hands them to drawQuad on the UI thread. A shutter tap or a gallery
 * pick writes an image to the same cache file and opens CameraPreviewActivity with its path and
 * any document ID being edited. The shared flags processingImage and gotFinalImage gate frame
 * analysis and the final capture, and onResume resets both.
 */
package com.dallero.blackboard.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.media.ImageReader
import android.os.AsyncTask
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.features.ReturnMode
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dallero.blackboard.R
import com.dallero.blackboard.model.KDIQuad
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.utilities.ImageUtils
import com.dallero.blackboard.views.CameraBaseActivity
import com.dallero.blackboard.views.GlimmerView
import java.io.File
import java.io.FileOutputStream
import kotlinx.android.synthetic.main.activity_camera_capture.*
import org.opencv.android.Utils
import org.opencv.core.Mat

class CameraCaptureActivity : CameraBaseActivity(), View.OnTouchListener {

    /* User-drawn quad. */
    private var manualQuad: KDIQuad? = null

    /* Image processing state. */
    var processingImage = false
    /**
     * Set by the final-image listener on its first image, so that any further final image is
     * ignored until onResume clears the flag.
     */
    var gotFinalImage :Boolean = false

    /* Flag that indicates whether or not we have drawn the manual quad yet. */
    private var quadDrawn: Boolean = false

    /* Flag that indicates whether manual focus was just engaged or not. */
    var mManualFocusEngaged = false

    /* Edit Mode State. */
    var toEditDocId:String? = null

    /**
     * Holds the most recently started detection task; each analysed frame replaces it.
     */
    private var findQuadTask: FindDeviceQuad? = null

    /**
     * Detects the document quad in one frame off the UI thread. The frame is normalized by
     * mSensorOrientation, and the native call returns corners in image pixels. Those corners are
     * rescaled into the TextureView's displayed area before they are drawn.
     */
    inner class FindDeviceQuad(image: Mat) : AsyncTask<Void, Void, KDIQuad>() {
        private var currentImage: Mat? = image
        override fun onPreExecute() {
            super.onPreExecute()
            // Runs on the UI thread before the background work, so the frame listener skips frames
            // from this point on.
            processingImage = true
        }

        override fun doInBackground(vararg p0: Void?): KDIQuad? {
            // The Mat is normalized using the sensor orientation before detection, so the corners
            // come back in the normalized image's coordinate space, whose width and height are
            // then used for scaling.
            currentImage = ImageUtils().normalize(currentImage!!, mSensorOrientation)
            var result = getDeviceQuad(currentImage!!.nativeObjAddr)
            if(result.hasQuad) {
                // Maps the view's two opposite corners, (0,0) and (width,height), through the
                // TextureView's own transform to find where the preview is actually displayed.
                val imagePoints = floatArrayOf(0.0f, 0.0f, textureView.width.toFloat(), textureView.height.toFloat())
                val textureViewTransformationMatrix = Matrix()
                val viewPoints = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f)
                textureView.getTransform(textureViewTransformationMatrix)
                textureViewTransformationMatrix.mapPoints(viewPoints, imagePoints)

                //get transformation from original to preview
                val matrix = Matrix()
                // FILL scales x and y independently. For example, a 720x1280 image mapped onto a
                // 0,0,1080,1920 preview scales both axes by 1.5, so a corner at (100,200) becomes
                // (150,300).
                matrix.setRectToRect(
                    RectF(0.0f, 0.0f, currentImage!!.width().toFloat(), currentImage!!.height().toFloat()),
                    RectF(viewPoints[0], viewPoints[1], viewPoints[2], viewPoints[3]),
                    Matrix.ScaleToFit.FILL
                )
                // The corners are packed as x,y pairs in top-left, top-right, bottom-left,
                // bottom-right order, which matches the KDIQuad constructor order used below.
                val points = floatArrayOf(
                    result.topLeftX.toFloat(), result.topLeftY.toFloat(),
                    result.topRightX.toFloat(), result.topRightY.toFloat(),
                    result.bottomLeftX.toFloat(), result.bottomLeftY.toFloat(),
                    result.bottomRightX.toFloat(), result.bottomRightY.toFloat()
                )

                // Apply transformation so that quad is drawn properly on the preview
                matrix.mapPoints(points)

                // The mapped floats are truncated by toInt, so fractional preview positions round
                // toward zero.
                result = KDIQuad(
                    true,
                    points[0].toInt(), points[1].toInt(),
                    points[2].toInt(), points[3].toInt(),
                    points[4].toInt(), points[5].toInt(),
                    points[6].toInt(), points[7].toInt()
                )
            }

            // When hasQuad is false, the native result is returned untouched, and drawQuad then
            // clears the overlay.
            return result
        }

        override fun onPostExecute(result: KDIQuad?) {
            super.onPostExecute(result)
            // Clearing the flag here, on the UI thread, lets the next available frame start a new
            // task.
            processingImage = false
            drawQuad(result!!)
        }
    }

    /**
     * Handles preview frames. Each acquired image is always closed, whether or not it was
     * analysed, so the reader can keep delivering frames.
     */
    private val onImageAvailableListener by lazy {
        ImageReader.OnImageAvailableListener {
            val image=it.acquireLatestImage()
            if (image != null) {
                if(manualQuad == null) {
                    // Computed on the first frame rather than in onCreate, because by then the
                    // TextureView has been laid out and has a non-zero size.
                    manualQuad = getManualScanQuad()
                }
                if(!processingImage) {
                    // The image is converted to a Mat before close() below, so the task works on
                    // its own data after the image is released.
                    val imageMat = ImageUtils().imageToMat(image)
                    findQuadTask = FindDeviceQuad(imageMat)
                    findQuadTask!!.execute()
                }
                image.close()
            }
        }
    }
    /**
     * Gives the base class this listener through its overridable property.
     */
    override val mOnImageAvailableListener = onImageAvailableListener

    /**
     * Handles the full-resolution capture: it writes the file to the cache, closes the camera and
     * opens the preview screen.
     */
    private val onFinalImageAvailableListener by lazy {
        ImageReader.OnImageAvailableListener {
            val image=it.acquireLatestImage()
            if(image != null) {
                if(!gotFinalImage) {

                    gotFinalImage = true
                    // The camera and gallery paths both write to this same cache file name, so
                    // each new image overwrites the previous one.
                    val resultFile = File(cacheDir, ExtraKeyStrings.CURRENT_IMAGE)
                    // YUV frames need conversion, orientation normalization and JPEG encoding at
                    // quality 100, while JPEG frames are already encoded and are written byte for
                    // byte without rotation.
                    if (image.format == ImageFormat.YUV_420_888) {
                        val imageMat = ImageUtils().imageToMat(image)
                        val normalizedImage = ImageUtils().normalize(imageMat, mSensorOrientation)
                        val bitmap = Bitmap.createBitmap(normalizedImage.cols(), normalizedImage.rows(), Bitmap.Config.ARGB_8888)
                        Utils.matToBitmap(normalizedImage, bitmap)
                        //Write the image to the current image path
                        val out = FileOutputStream(resultFile)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                        out.flush()
                        // Syncing the descriptor forces the bytes to storage before
                        // CameraPreviewActivity is started and reads the path.
                        out.fd.sync()
                        out.close()

                    } else if (image.format == ImageFormat.JPEG) {
                        val buffer = image.planes[0].buffer
                        val bytes = ByteArray(buffer.remaining())
                        buffer.get(bytes)
                        resultFile.writeBytes(bytes)
                    }
                    image.close()
                    // The camera is closed before the next activity starts, and onResume reopens
                    // it when the user returns.
                    closeCamera()
                    val previewIntent = Intent(this@CameraCaptureActivity, CameraPreviewActivity::class.java)
                    previewIntent.putExtra(ExtraKeyStrings.IMAGE_PATH, resultFile.absolutePath)
                    //add the document ID
                    if (toEditDocId != null) {
                        previewIntent.putExtra(ExtraKeyStrings.DOCUMENT_ID, toEditDocId)
                    }
                    startActivity(previewIntent)
                    // View and window changes are posted to the UI thread. This undoes the
                    // progress bar and the touch block set by the shutter button.
                    runOnUiThread {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                        progressBar.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }
    /**
     * Gives the base class the final-capture listener through its overridable property.
     */
    override val mOnFinalImageAvailableListener = onFinalImageAvailableListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_capture)

        // Check for camera permission.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            val perm = arrayOf(Manifest.permission.CAMERA)
            ActivityCompat.requestPermissions(this, perm, CAMERA_ACCESS_REQUEST)
        } else {
            // Permission is already granted, so setup runs immediately. Otherwise
            // onRequestPermissionsResult calls initCamera after the user answers.
            initCamera()
        }



    }

    /*
     * This method initializes the camera and sets the listeners we need.
     * It is called in onCreate or onRequestPermissionsResult, depending
     * on whether we needed permission or not.
     */
    private fun initCamera() {
        if(findViewById<TextureView>(R.id.textureView) != null) {
            val textureView = findViewById<TextureView>(R.id.textureView)
            // Attaches textureListener so the preview starts once the surface exists.
            textureView.surfaceTextureListener = textureListener
        }
        /* Get the document ID if the intent has one for editing an existing document. */
        if (intent.hasExtra(ExtraKeyStrings.DOCUMENT_ID)) {
            val intentExtras = intent.extras
            // Only set when the launching intent carries a document ID, in which case captured or
            // imported pages go to that document.
            toEditDocId = intentExtras?.getString(ExtraKeyStrings.DOCUMENT_ID)
        }
        val cameraButtonView = findViewById<FloatingActionButton>(R.id.cameraButton)
        cameraButtonView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {

                // Does nothing until a camera device is open, so early taps are ignored.
                if(mCameraDevice == null) {
                    return
                }
                val progressBar = findViewById<ProgressBar>(R.id.progressBar)
                progressBar.visibility = View.VISIBLE
                // Blocks all touches on the window until the final-image listener clears this
                // flag, which prevents repeated shutter taps during a capture.
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                takePicture()
            }

        })

        /**
         * Launch the picker to select an image
         */
        val importPhotoFromGallery = findViewById<ImageButton>(R.id.galleryButton)
        importPhotoFromGallery.setOnClickListener(object: View.OnClickListener {

            override fun onClick(p0: View?) {
                // Opens a single-selection picker without its own camera option. The result comes
                // back to onActivityResult under REQUEST_CODE_PICKER.
                ImagePicker.create(this@CameraCaptureActivity) // Activity or Fragment
                .returnMode(ReturnMode.ALL) // set whether pick or camera action should return immediate result or not
                .single() // single mode
                .showCamera(false) // show camera or not
                .theme(R.style.ImagePickerTheme)
                .start(REQUEST_CODE_PICKER)
            }

        })

        val glimmerView = findViewById<GlimmerView>(R.id.glimmerView)
        // Tap-to-focus is driven by touches on the overlay view, which are handled in onTouch.
        glimmerView.setOnTouchListener(this)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        // MULTIPLY with white keeps the drawable's own colours, tinted through the filter.
        progressBar.indeterminateDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)
    }

    /*
     * Gets a quad corresponding to our preferred "manual scan" size.
     */
    private fun getManualScanQuad(): KDIQuad
    {
        val metrics : DisplayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)

        // Worked example with a 1080x1920 view: xCoverage is 972.0, so leftX is 540-486=54 and
        // rightX is 1026. yCoverage is 972*1.2987≈1262.34, whose half truncates to 631, so topY is
        // 960-631=329 and bottomY is 1591.
        val xCoverage = textureView.width * WIDTH_COVERAGE
        val leftX = findViewById<TextureView>(R.id.textureView).width / 2 -(xCoverage / 2).toInt()
        val rightX = findViewById<TextureView>(R.id.textureView).width / 2 + (xCoverage / 2).toInt()
        val yCoverage = xCoverage * HEIGHT_WIDTH_RATIO
        val topY = findViewById<TextureView>(R.id.textureView).height / 2 -(yCoverage / 2).toInt()
        val bottomY = findViewById<TextureView>(R.id.textureView).height / 2 +(yCoverage / 2).toInt()

        // Builds an axis-aligned rectangle centred in the view, with corners in the KDIQuad order
        // of top-left, top-right, bottom-left, bottom-right.
        return KDIQuad(true, leftX, topY, rightX, topY, leftX, bottomY, rightX, bottomY)
    }

    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        if(mCameraDevice == null)
        {
            // Returning false leaves the event unconsumed while no camera is open.
            return false
        }
        when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A tap during an unfinished focus cycle is consumed but starts nothing new.
                if(mManualFocusEngaged) {
                    return true
                }

                val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val characteristics = manager.getCameraCharacteristics(mCameraId!!)
                val sensorArraySize =
                    characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)

                // The axes are crossed: the touch's horizontal fraction scales the sensor array's
                // height, and its vertical fraction scales the width. For example, a tap at
                // (540,960) on a 1080x1920 view with a 4000x3000 array gives y=1500 and x=2000.
                val y =
                    (motionEvent.x / view.width * (sensorArraySize as Rect).height()).toInt()
                val x =
                    (motionEvent.y / view.height * sensorArraySize.width()).toInt()
                val halfTouchWidth = 150
                val halfTouchHeight = 150
                // Builds a 300x300 region around the tap. Only its left and top are clamped at
                // zero. The weight is one below METERING_WEIGHT_MAX.
                val focusAreaTouch = MeteringRectangle(
                    Math.max(x - halfTouchWidth, 0),
                    Math.max(y - halfTouchHeight, 0),
                    halfTouchWidth * 2,
                    halfTouchHeight * 2,
                    MeteringRectangle.METERING_WEIGHT_MAX - 1
                )
                val captureCallbackHandler =
                    object : CameraCaptureSession.CaptureCallback() {
                        override fun onCaptureCompleted(
                            session: CameraCaptureSession,
                            request: CaptureRequest,
                            result: TotalCaptureResult
                        ) {
                            super.onCaptureCompleted(session, request, result)

                            // Any capture sent with this callback clears the flag once it
                            // completes, so another tap can start a focus cycle.
                            mManualFocusEngaged = false

                            // Only the tagged trigger capture restarts the repeating preview. The
                            // builder still holds the regions and AUTO mode set in onTouch, so the
                            // resumed preview keeps focusing on the tapped area.
                            if (request.tag == "FOCUS_TAG") {
                                //the focus trigger is complete -
                                //resume repeating (preview surface will get frames), clear AF trigger
                                mPreviewRequestBuilder!!.set(
                                    CaptureRequest.CONTROL_AF_TRIGGER,
                                    null
                                )
                                mCaptureSession!!.setRepeatingRequest(
                                    mPreviewRequestBuilder!!.build(),
                                    null,
                                    null
                                )
                            }
                        }

                        override fun onCaptureFailed(
                            session: CameraCaptureSession,
                            request: CaptureRequest,
                            failure: CaptureFailure
                        ) {
                            super.onCaptureFailed(session, request, failure)
                            // Logs the failure, then clears the flag and resumes the tagged
                            // preview, just as on completion.
                            Log.e(
                                TAG,
                                "Manual AF failure: $failure"
                            )
                            mManualFocusEngaged = false
                            if (request.tag == "FOCUS_TAG") {
                                // The repeating preview was stopped for the trigger, so it resumes
                                // here as on completion, unless the camera has since been closed.
                                mPreviewRequestBuilder!!.set(CaptureRequest.CONTROL_AF_TRIGGER, null)
                                mCaptureSession?.setRepeatingRequest(mPreviewRequestBuilder!!.build(), null, null)
                            }
                        }
                    }

                //first stop the existing repeating request
                if (mCaptureSession != null && mPreviewRequestBuilder != null) {
                    // The repeating preview is stopped first so the cancel and trigger requests
                    // are not mixed with streaming frames.
                    mCaptureSession!!.stopRepeating()
                    //cancel any existing AF trigger (repeated touches, etc.)
                    mPreviewRequestBuilder!!
                        .set(
                            CaptureRequest.CONTROL_AF_TRIGGER,
                            CameraMetadata.CONTROL_AF_TRIGGER_CANCEL
                        )
                    // A single capture with the trigger cancelled and AF off resets any earlier
                    // focus attempt before the new one begins.
                    mPreviewRequestBuilder!!
                        .set(
                            CaptureRequest.CONTROL_AF_MODE,
                            CameraMetadata.CONTROL_AF_MODE_OFF
                        )
                    mCaptureSession!!.capture(
                        mPreviewRequestBuilder!!.build(),
                        captureCallbackHandler,
                        mBackgroundHandler
                    )
                    //Update camera settings
                    val nMaxAFRegions = manager.getCameraCharacteristics(mCameraId!!)
                        .get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF)
                    // Focus regions are set only when the camera reports that it supports at least
                    // one AF region. Otherwise the capture relies on the AF mode and trigger
                    // alone.
                    if (nMaxAFRegions != null && nMaxAFRegions >= 1) {
                        //Configure any additional AF metering areas
                        mPreviewRequestBuilder!!.set(
                            CaptureRequest.CONTROL_AF_REGIONS, arrayOf(focusAreaTouch)
                        )
                    }
                    mPreviewRequestBuilder!!.set(
                        CaptureRequest.CONTROL_MODE,
                        CameraMetadata.CONTROL_MODE_AUTO
                    )
                    mPreviewRequestBuilder!!.set(
                        CaptureRequest.CONTROL_AF_MODE,
                        CameraMetadata.CONTROL_AF_MODE_AUTO
                    )
                    //trigger an AF, listen for results
                    mPreviewRequestBuilder!!.set(
                        CaptureRequest.CONTROL_AF_TRIGGER,
                        CameraMetadata.CONTROL_AF_TRIGGER_START
                    )
                    // The tag is set after the cancel capture was built, so the callback can tell
                    // the trigger request apart by this tag.
                    mPreviewRequestBuilder!!.setTag("FOCUS_TAG")

                    mCaptureSession!!.capture(
                        mPreviewRequestBuilder!!.build(),
                        captureCallbackHandler,
                        mBackgroundHandler
                    )
                    // Marks a focus cycle as running, so further taps are ignored until a callback
                    // clears the flag.
                    mManualFocusEngaged = true
                }
            }
            else -> return false
        }
        // ACTION_DOWN is consumed even when no capture session exists. All other actions returned
        // false above.
        return true
    }

    override fun onResume() {
        super.onResume()
        // The background thread is started before the camera is opened, so camera callbacks have a
        // handler to run on.
        startBackgroundThread()
        /* Because a TextureView takes time to set up, we need to be certain it exists at this point. */
        if(textureView.isAvailable) {
            openCamera(textureView.width, textureView.height)
        } else {
            // The surface is not ready yet, so textureListener opens the camera once it becomes
            // available.
            textureView.surfaceTextureListener = textureListener
        }
        // Both flags are reset so that frame analysis and a new final capture work again after
        // returning from the preview screen.
        processingImage = false
        gotFinalImage = false

    }

    override fun onPause() {
        // The camera is closed before its background thread stops, and the texture listener is
        // detached so a surface event after pausing cannot reopen the camera.
        closeCamera()
        stopBackgroundThread()
        textureView.surfaceTextureListener = null
        super.onPause()
    }

    /**
     * Takes in a KDIQuad and draws a quadrilateral.
     *
     * @param quad the KDIQuad to draw
     */
    fun drawQuad(quad: KDIQuad) {
        // A quad without hasQuad clears the overlay instead of drawing stale or empty corners.
        if(quad.hasQuad) {
            findViewById<GlimmerView>(R.id.glimmerView).quad = quad
        } else {
            findViewById<GlimmerView>(R.id.glimmerView).quad = null
        }
    }

    /**
     * Handle when the user has selected an image from the picker
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == REQUEST_CODE_PICKER)
        {
            if (resultCode == Activity.RESULT_OK && data != null)
            {
                // Only the first picked image is used. An empty selection leaves firstOrNull null,
                // and nothing happens.
                val images = ImagePicker.getImages(data)
                val image = images.firstOrNull()
                    image?.let {
                        val outFile = File(cacheDir, ExtraKeyStrings.CURRENT_IMAGE)

                        try {
                            // Copy the picked image into the cache
                            val temp = File(cacheDir, it.name)
                            // Images that are not PNG are copied byte for byte. PNGs are decoded
                            // so that any transparency can be flattened.
                            if(temp.extension.lowercase() != "png") {
                                this.applicationContext.contentResolver.openInputStream(it.uri)
                                    .use { inS ->
                                        FileOutputStream(outFile).use { out ->
                                            inS.copyTo(out)
                                        }
                                    }
                            } else {
                                this.applicationContext.contentResolver.openInputStream(it.uri)
                                    .use { inS ->
                                        val bitmap = BitmapFactory.decodeStream(inS)

                                        // Without an alpha channel the image is saved as it is
                                        if (!bitmap.hasAlpha())
                                        {
                                            FileOutputStream(outFile).use { out ->
                                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                                            }
                                        }

                                        // Copy image onto a white background
                                        else
                                        {
                                            // The new bitmap has the source's size and config, is
                                            // filled white, and has the source drawn over it, so
                                            // transparent pixels end up white in the saved PNG.
                                            val outBtm = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
                                            outBtm.eraseColor(Color.WHITE)
                                            val canvas = Canvas(outBtm)
                                            canvas.drawBitmap(bitmap, 0f, 0f, null)

                                            // Now save the image
                                            FileOutputStream(outFile).use { out ->
                                                outBtm.compress(Bitmap.CompressFormat.PNG, 100, out)
                                            }

                                            // Both bitmaps are recycled after being written, so
                                            // their pixel memory is released right away.
                                            outBtm.recycle()
                                        }

                                        bitmap.recycle()
                                    }
                            }

                            // The document ID goes on, as on the camera path, so the page is added to it.
                            val intent = Intent(this, CameraPreviewActivity::class.java)
                            // The same cache path as the camera path is passed, with the document
                            // ID added when editing.
                            intent.putExtra(ExtraKeyStrings.IMAGE_PATH, outFile.path)
                            if (toEditDocId != null) intent.putExtra(ExtraKeyStrings.DOCUMENT_ID, toEditDocId)
                            startActivity(intent)
                        } catch (e: Exception) {
                            // Any failure while reading, decoding or writing shows a message and
                            // does not open the preview.
                            Toast.makeText(this, getString(R.string.fail_to_open_image), Toast.LENGTH_LONG).show()
                        }
                    }
                }

            }
        }

    /*
     * Handle when the user grants camera permission for the first time.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            CAMERA_ACCESS_REQUEST -> {
                // Note: If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    initCamera()
                } else {
                    Toast.makeText(this, R.string.ef_msg_no_camera_permission, Toast.LENGTH_LONG).show()
                    // Without camera permission the screen cannot work, so it closes after telling
                    // the user.
                    finish()
                }
                return
            }
        }
    }

    /*
     * Native method that finds the device quad via OpenCV and returns it as a KDIQuad.
     * Takes in the address of the image in memory.
     */
    private external fun getDeviceQuad(imageAddressInput: Long): KDIQuad

    /**
     * The request codes tell apart the permission result from the picker result. The coverage
     * constants size the manual scan rectangle.
     */
    companion object {

        /**
         * Constant used when requesting camera access
         */
        private const val CAMERA_ACCESS_REQUEST = 101

        /**
         * Constant used when launching the picker
         */
        private const val REQUEST_CODE_PICKER = 102

        /**
         * The width coverage of the short dimension of the user's phone in portrait mode.
         */
        const val WIDTH_COVERAGE = 0.9

        /**
         * The ratio of height to width of the manual scan quad.
         */
        const val HEIGHT_WIDTH_RATIO = 1.2987

        /**
         * Loads the native library.
         */
        init {
            // Runs when the companion is first initialized, which loads the library that provides
            // getDeviceQuad before any frame is analysed.
            System.loadLibrary("native-lib")
        }
    }
}
