/*
 * Tests the camera capture screen on the host against a fake back camera. startWithCamera grants
 * CAMERA and registers camera "0" before setup, so the activity finds a camera and permission on
 * start. Three helpers fill in what the host camera stack lacks. YuvStill lays a bitmap out as an
 * I420-packed YUV_420_888 Image. ShadowStillReader hands that image out once. ShadowFocusSession
 * records the last capture request with its callback and counts repeating requests, so a test can
 * replay focus callbacks. Each test turns on only the shadows it needs through @Config. The
 * shadows keep their state in companion objects, so the focus test compares counts against a
 * snapshot rather than absolute values.
 */
package com.dallero.blackboard.capture

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.media.ImageReader
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.os.Handler
import org.junit.Assert.assertFalse
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.SystemClock
import android.view.MotionEvent
import android.net.Uri
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import com.dallero.blackboard.R
import com.dallero.blackboard.activities.CameraCaptureActivity
import com.dallero.blackboard.activities.CameraPreviewActivity
import com.dallero.blackboard.activities.ImageEditorActivity
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.views.GlimmerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.abs

/** A YUV_420_888 still (planes Y, U, V, tightly packed) made from [bitmap], as the camera would deliver it. */
class YuvStill(bitmap: android.graphics.Bitmap) : Image() {
    /**
     * Width and height must be even for I420; the chroma planes are a quarter of the luma size
     * each.
     */
    private val w = bitmap.width
    private val h = bitmap.height
    /**
     * Holds Y, then U, then V back to back. For a 300×400 bitmap that is 120000 Y bytes plus 30000
     * each for U and V, 180000 in all.
     */
    private val yuv = ByteArray(w * h * 3 / 2).also {
        val rgba = Mat(); Utils.bitmapToMat(bitmap, rgba)
        // cvtColor to I420 gives a single-channel Mat of h*3/2 rows by w columns, and get copies
        // all of it into the array in that plane order.
        Mat().apply { Imgproc.cvtColor(rgba, this, Imgproc.COLOR_RGBA2YUV_I420) }.get(0, 0, it)
    }
    /**
     * slice() gives each plane a buffer starting at position 0 with capacity size, so a reader
     * sees only its own plane. A pixel stride of 1 means no interleaving.
     */
    private fun plane(from: Int, size: Int, stride: Int): Plane = object : Plane() {
        override fun getRowStride() = stride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(yuv, from, size).slice()
    }
    /**
     * Offsets for 300×400: Y at 0 with row stride 300, U at 120000 and V at 150000, each with row
     * stride 150.
     */
    private val planes = arrayOf(plane(0, w * h, w), plane(w * h, w * h / 4, w / 2), plane(w * h * 5 / 4, w * h / 4, w / 2))
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = planes
    override fun close() {}
}

/** A reader that hands out [still] once (no YUV frame reaches a real reader on the host); it has no buffers or surface. */
@Implements(ImageReader::class)
class ShadowStillReader {
    /**
     * Returns the pending still and clears it, so a second call in the same test yields null.
     */
    @Implementation
    protected fun acquireLatestImage(): Image? = still.also { still = null }
    /** As ShadowImageReader's: no native reader to close. */
    @Implementation
    protected fun close() {}
    /**
     * Set by the test just before it fires the image-available listener.
     */
    companion object { var still: Image? = null }
}

/** A session that keeps the last capture's request and callback and counts repeating requests (the stock one drops them). */
@Implements(CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class ShadowFocusSession : ShadowCameraCaptureSessionImpl() {
    /**
     * Keeps only the most recent request and callback pair, overwriting any earlier one. It
     * returns 1 as the sequence id.
     */
    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        last = request to callback; return 1
    }
    /**
     * Only counts the call; the request is not sent anywhere.
     */
    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        repeating++; return 1
    }
    /**
     * Static state shared by every session instance; the focus test reads last to replay the
     * recorded callback.
     */
    companion object { var last: Pair<CaptureRequest, CameraCaptureSession.CaptureCallback?>? = null; var repeating = 0 }
}

/** Camera capture and gallery import (CameraCaptureActivity over CameraBaseActivity). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraCaptureActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Sets only these three keys on the shadow characteristics: back-facing, sensor orientation 0,
     * and a 4000×3000 active array.
     */
    private fun backCamera(): CameraCharacteristics {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, 0)
        shadowOf(c).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        return c
    }

    /**
     * Granting first keeps the activity from asking for permission. Adding the camera before setup
     * means camera "0" is listed when the activity looks for one, as the mCameraId check confirms.
     */
    private fun startWithCamera(intent: Intent = Intent(app, CameraCaptureActivity::class.java)): CameraCaptureActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", backCamera())
        return Robolectric.buildActivity(CameraCaptureActivity::class.java, intent).setup().get()
    }

    @Test
    fun deniedCameraPermissionEndsTheScreen() {
        // Without a grant the activity requests permission on start; single() requires exactly
        // CAMERA to have been asked for.
        val activity = Robolectric.buildActivity(CameraCaptureActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        // Replies with a denial for the same request code; the screen must then finish and show
        // the no-permission toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(activity.isFinishing)
        assertEquals(app.getString(R.string.ef_msg_no_camera_permission), ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(shadows = [ShadowFocusSession::class])
    fun openCameraShowsTheLiveOutlineFocusesOnTapAndTheShutterTakesThePicture() {
        val activity = startWithCamera()
        // The host never calls the surface listener, so the test calls it with a 320×470 surface.
        // The session then opens asynchronously, hence the wait.
        activity.textureListener.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 470)
        idleUntil("the camera session") { activity.mCaptureSession != null }
        assertEquals("0", activity.mCameraId)

        // a preview frame of the page, packed as the YUV reader's frames are (I420: Y, then U, V)
        val rgba = Mat()
        Utils.bitmapToMat(pageBitmap(), rgba)
        val frame = Mat()
        Imgproc.cvtColor(rgba, frame, Imgproc.COLOR_RGBA2YUV_I420)
        // Runs the outline detection task on the I420 frame directly, as the preview pipeline
        // would for each frame.
        activity.FindDeviceQuad(frame).execute()
        val glimmer = activity.findViewById<GlimmerView>(R.id.glimmerView)
        idleUntil("the live outline") { glimmer.quad != null }
        val texture = activity.findViewById<View>(R.id.textureView)
        val quad = glimmer.quad!!
        assertTrue(quad.hasQuad)
        // The page frame is 300×400, so these scale a PAGE corner into texture view pixels. Each
        // detected corner must lie within 4 frame pixels of it on each axis, scaled the same way.
        val sx = texture.width / 300f
        val sy = texture.height / 400f
        // Corner order topLeft, topRight, bottomRight, bottomLeft must match the order of PAGE for
        // the zip to pair them.
        listOf(quad.topLeft, quad.topRight, quad.bottomRight, quad.bottomLeft).zip(PAGE).forEach { (p, c) ->
            assertTrue("$p near $c", abs(p.x - c.first * sx) <= 4 * sx && abs(p.y - c.second * sy) <= 4 * sy)
        }

        val t = SystemClock.uptimeMillis()
        // A tap at (160, 200) on the outline view engages manual focus and puts an AF trigger
        // START into the preview request builder.
        glimmer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160f, 200f, 0))
        assertTrue(activity.mManualFocusEngaged)
        assertEquals(CameraMetadata.CONTROL_AF_TRIGGER_START, activity.mPreviewRequestBuilder!!.get(CaptureRequest.CONTROL_AF_TRIGGER))
        // A failed focus trigger resumes the preview, which was stopped for it.
        val repeating = ShadowFocusSession.repeating
        val (request, callback) = ShadowFocusSession.last!!
        // Builds a failure for the recorded request and delivers it to the recorded callback.
        // Exactly one new repeating request must follow, and manual focus must be released.
        callback!!.onCaptureFailed(activity.mCaptureSession!!, request, CaptureFailure(request, CaptureFailure.REASON_ERROR, false, 0, 0L, null))
        assertEquals(repeating + 1, ShadowFocusSession.repeating)
        assertFalse(activity.mManualFocusEngaged)

        // The shutter shows the spinner and makes the window ignore touches while the capture
        // runs.
        activity.findViewById<View>(R.id.cameraButton).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)
    }

    @Test
    fun aPickedImageOpensTheCropPreviewAndStaysWithTheDocument() {
        // DOCUMENT_ID "doc-7" has to survive gallery pick, crop preview and editor in turn.
        val activity = startWithCamera(Intent(app, CameraCaptureActivity::class.java).putExtra(ExtraKeyStrings.DOCUMENT_ID, "doc-7"))
        activity.findViewById<ImageButton>(R.id.galleryButton).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        assertEquals(102, pick.requestCode)

        // Registering the JPEG bytes for this content URI lets the activity open it through the
        // content resolver.
        val picked = Uri.parse("content://media/external/images/media/42")
        val jpeg = ByteArrayOutputStream().also { pageBitmap().compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        shadowOf(app.contentResolver).registerInputStream(picked, jpeg.inputStream())
        // Returns the picked URI as the gallery would, which makes the activity copy the image and
        // start the preview.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))

        val toPreview = shadowOf(activity).nextStartedActivity
        assertEquals(CameraPreviewActivity::class.java.name, toPreview.component!!.className)
        assertEquals("doc-7", toPreview.getStringExtra(ExtraKeyStrings.DOCUMENT_ID))
        // The copy goes to cacheDir/CURRENT_IMAGE and must be byte for byte the picked JPEG.
        val copy = File(toPreview.getStringExtra(ExtraKeyStrings.IMAGE_PATH)!!)
        assertEquals(File(app.cacheDir, ExtraKeyStrings.CURRENT_IMAGE), copy)
        assertTrue(copy.readBytes().contentEquals(jpeg))

        // the crop preview shows it and hands the page on to the editor with the document
        val crop = Robolectric.buildActivity(CameraPreviewActivity::class.java, toPreview).setup().get()
        assertNotNull(crop.findViewById<ImageView>(R.id.imagePreviewView).drawable)
        // The host does not deliver window focus, so the test sends it; the outline is then
        // detected in the background.
        crop.onWindowFocusChanged(true)
        idleUntil("the outline") { crop.findViewById<GlimmerView>(R.id.previewGlimmerView).quad != null }
        crop.findViewById<View>(R.id.continueButton).performClick()
        val toEditor = shadowOf(crop).nextStartedActivity
        assertEquals(ImageEditorActivity::class.java.name, toEditor.component!!.className)
        assertEquals("doc-7", toEditor.getStringExtra(ExtraKeyStrings.DOCUMENT_ID))
    }

    @Test
    @Config(shadows = [ShadowStillReader::class])
    fun theStillFrameIsSavedAndOpensTheCropPreview() {
        val activity = startWithCamera(Intent(app, CameraCaptureActivity::class.java).putExtra(ExtraKeyStrings.DOCUMENT_ID, "doc-3"))
        activity.textureListener.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 470)
        idleUntil("the camera session") { activity.mCaptureSession != null }
        // The shutter is pressed before the image arrives, as on a device; the window stays
        // untouchable until the save completes.
        activity.findViewById<View>(R.id.cameraButton).performClick()

        // Staged for the shadow reader, which will hand it out exactly once.
        ShadowStillReader.still = YuvStill(pageBitmap())
        // The reader is only passed to the listener. Its acquireLatestImage is shadowed, so its
        // own size and buffers are never used.
        activity.mOnFinalImageAvailableListener.onImageAvailable(ImageReader.newInstance(300, 400, ImageFormat.YUV_420_888, 2))
        // The spinner hides once the still is converted and saved.
        idleUntil("the spinner to go") { activity.findViewById<View>(R.id.progressBar).visibility != View.VISIBLE }

        val toPreview = shadowOf(activity).nextStartedActivity
        assertEquals(CameraPreviewActivity::class.java.name, toPreview.component!!.className)
        assertEquals("doc-3", toPreview.getStringExtra(ExtraKeyStrings.DOCUMENT_ID))
        val saved = File(toPreview.getStringExtra(ExtraKeyStrings.IMAGE_PATH)!!)
        assertEquals(File(app.cacheDir, ExtraKeyStrings.CURRENT_IMAGE), saved)
        val photo = BitmapFactory.decodeFile(saved.path)
        // The saved JPEG keeps the 300×400 size of the still.
        assertEquals(300 to 400, photo.width to photo.height)
        // the page stays light on the dark table (colours survive the YUV round trip)
        assertTrue(android.graphics.Color.red(photo.getPixel(150, 200)) > 200)
        assertTrue(android.graphics.Color.red(photo.getPixel(5, 5)) < 60)
        // After the save, touches reach the window again.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0)
    }
}
