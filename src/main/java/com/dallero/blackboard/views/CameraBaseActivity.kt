/*
 * Drives a Camera2 capture in a fixed order. startBackgroundThread makes the handler that the
 * readers and camera callbacks use. The texture listener calls openCamera once the view's surface
 * exists, onOpened builds the session, and onConfigured starts the repeating preview into the
 * preview reader and the TextureView. takePicture needs that session and sends one still into the
 * full-size reader, which belongs to the same session. closeCamera releases the session, device
 * and readers before stopBackgroundThread ends the thread, and a cleared field makes the later
 * steps return early.
 */
package com.dallero.blackboard.views

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.TextureView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dallero.blackboard.R

/**
 * Camera2 base screen: opens the back camera into the layout's R.id.textureView, feeds a small
 * YUV preview reader (mOnImageAvailableListener) along with the preview, and takes the full-size
 * YUV still into a second reader (mOnFinalImageAvailableListener).
 */
abstract class CameraBaseActivity : AppCompatActivity() {

    protected val TAG = "CameraBaseActivity"

    /**
     * Set in onOpened and cleared on disconnect, on error or by closeCamera; the session callback
     * reads it to tell whether the camera is still open.
     */
    var mCameraDevice: CameraDevice? = null
    var mCameraId: String? = null
    var mCaptureSession: CameraCaptureSession? = null
    var mPreviewRequestBuilder: CaptureRequest.Builder? = null
    /**
     * Null until startBackgroundThread runs; readers and camera callbacks given a null handler use
     * the calling thread's looper instead.
     */
    var mBackgroundHandler: Handler? = null
    private var mBackgroundThread: HandlerThread? = null

    /** Clockwise angle the sensor image must be turned to stand upright (0, 90, 180, 270). */
    var mSensorOrientation: Int = 0

    private var mPreviewReader: ImageReader? = null
    private var mImageReader: ImageReader? = null

    /** Frames of the live preview, for the page outline. */
    abstract val mOnImageAvailableListener: ImageReader.OnImageAvailableListener

    /** The still picture taken by takePicture(). */
    abstract val mOnFinalImageAvailableListener: ImageReader.OnImageAvailableListener

    val textureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            openCamera(width, height)
        }

        // Size changes are ignored, because the preview size is chosen once in openCamera.
        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

        // Returning true lets the view release the SurfaceTexture; the camera is not closed here.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
    }

    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            mCameraDevice = camera
            createCameraPreviewSession()
        }

        // Closing and clearing the device makes createCameraPreviewSession and takePicture return
        // without doing anything.
        override fun onDisconnected(camera: CameraDevice) {
            camera.close()
            mCameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            Log.e(TAG, "Camera error $error")
            camera.close()
            mCameraDevice = null
        }
    }

    /** Opens the back camera (or the first one) with a preview of about [width] x [height]. */
    fun openCamera(width: Int, height: Int) {
        // Without the permission the method returns silently, so it has to be called again once
        // the permission is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            val ids = manager.cameraIdList
            if (ids.isEmpty()) return
            // Takes the first back-facing camera, or else the first camera listed.
            val cameraId = ids.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
            } ?: ids[0]
            val characteristics = manager.getCameraCharacteristics(cameraId)
            mSensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0

            val sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(ImageFormat.YUV_420_888)?.toList().orEmpty()
            // Largest by area, widened to Long so that width times height cannot overflow; 1920 x
            // 1080 is assumed when no YUV sizes are listed.
            val largest = sizes.maxByOrNull { it.width.toLong() * it.height } ?: Size(1920, 1080)
            // The preview frames only feed the outline search: the smallest size that still
            // covers the view's long side, else the largest.
            val longSide = maxOf(width, height)
            // Example: for a 1080 x 1920 view the long side is 1920; of 1280 x 720, 1920 x 1080
            // and 4032 x 3024, the last two qualify, and 1920 x 1080 has the smaller area.
            val preview = sizes.filter { maxOf(it.width, it.height) >= longSide }
                .minByOrNull { it.width.toLong() * it.height } ?: largest

            // A reader holds at most two images at once, so the listeners have to close each image
            // they acquire.
            mPreviewReader = ImageReader.newInstance(preview.width, preview.height, ImageFormat.YUV_420_888, 2).apply {
                setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler)
            }
            mImageReader = ImageReader.newInstance(largest.width, largest.height, ImageFormat.YUV_420_888, 2).apply {
                setOnImageAvailableListener(mOnFinalImageAvailableListener, mBackgroundHandler)
            }
            mCameraId = cameraId
            // The readers already exist when onOpened runs, which createCameraPreviewSession
            // relies on.
            manager.openCamera(cameraId, stateCallback, mBackgroundHandler)
        } catch (e: CameraAccessException) {
            Log.e(TAG, "Cannot open the camera", e)
        }
    }

    private fun createCameraPreviewSession() {
        val camera = mCameraDevice ?: return
        val textureView = findViewById<TextureView>(R.id.textureView)
        val texture = textureView?.surfaceTexture
        // Without readers, as after closeCamera, no session is made.
        val previewReader = mPreviewReader ?: return
        val stillReader = mImageReader ?: return
        try {
            // Sizing the texture's buffer to the preview reader gives the screen the same frame
            // size as the outline search.
            texture?.setDefaultBufferSize(previewReader.width, previewReader.height)
            // The still reader is part of the session so takePicture can target it without
            // building a new session; the repeating preview request does not target it.
            val surfaces = mutableListOf(previewReader.surface, stillReader.surface)
            val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            builder.addTarget(previewReader.surface)
            if (texture != null) {
                val previewSurface = Surface(texture)
                // The texture's surface goes first in the output list; without a texture, the
                // preview only feeds the reader.
                surfaces.add(0, previewSurface)
                builder.addTarget(previewSurface)
            }
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            mPreviewRequestBuilder = builder
            camera.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // If the camera was closed while the session was configuring, the session is
                    // not stored and no preview starts.
                    if (mCameraDevice == null) return
                    mCaptureSession = session
                    try {
                        // There is no capture callback: the frames are consumed only through the
                        // target surfaces.
                        session.setRepeatingRequest(builder.build(), null, mBackgroundHandler)
                    } catch (e: CameraAccessException) {
                        Log.e(TAG, "Cannot start the preview", e)
                    }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                    Log.e(TAG, "Camera session configuration failed")
                }
            }, mBackgroundHandler)
        } catch (e: CameraAccessException) {
            Log.e(TAG, "Cannot create the preview session", e)
        }
    }

    /** Takes a still picture; it arrives in mOnFinalImageAvailableListener. */
    fun takePicture() {
        val camera = mCameraDevice ?: return
        // A still needs an open device, a configured session and the still reader; without any of
        // them, nothing happens.
        val session = mCaptureSession ?: return
        val stillReader = mImageReader ?: return
        try {
            val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            builder.addTarget(stillReader.surface)
            builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            // A single capture on the running session; the repeating preview keeps running, and
            // the image reaches mOnFinalImageAvailableListener on the background handler.
            session.capture(builder.build(), null, mBackgroundHandler)
        } catch (e: CameraAccessException) {
            Log.e(TAG, "Cannot take the picture", e)
        }
    }

    fun closeCamera() {
        mCaptureSession?.close()
        // Each field is nulled after closing, so a second call, or a later takePicture, finds
        // nothing to use.
        mCaptureSession = null
        mCameraDevice?.close()
        mCameraDevice = null
        mPreviewReader?.close()
        mPreviewReader = null
        mImageReader?.close()
        mImageReader = null
    }

    fun startBackgroundThread() {
        mBackgroundThread = HandlerThread("CameraBackground").also {
            it.start()
            mBackgroundHandler = Handler(it.looper)
        }
    }

    fun stopBackgroundThread() {
        // quitSafely lets queued messages run, and join waits for the thread to end before the
        // fields are cleared.
        mBackgroundThread?.quitSafely()
        try {
            mBackgroundThread?.join()
        } catch (e: InterruptedException) {
            Log.e(TAG, "Interrupted while stopping the camera thread", e)
        }
        // Clearing the fields lets a later startBackgroundThread start a fresh thread and handler.
        mBackgroundThread = null
        mBackgroundHandler = null
    }
}
