/*
 * Tests the crop preview screen. start writes a page JPEG to cacheDir/CURRENT_IMAGE and launches
 * the screen with that path. It then delivers window focus and waits until the outline view holds
 * a detected quad. Geometry helpers compare positions in the preview's coordinates: centre gives a
 * corner handle's middle, shown maps an image pixel through the ImageView's matrix, and assertNear
 * allows 4 pixels on each axis. The tests check corner placement, dragging, reset, the warp passed
 * to the editor, and the dialog shown for a self-crossing outline.
 */
package com.dallero.blackboard.capture

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.dallero.blackboard.R
import com.dallero.blackboard.activities.CameraPreviewActivity
import com.dallero.blackboard.activities.ImageEditorActivity
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.views.DraggableView
import com.dallero.blackboard.views.GlimmerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import kotlin.math.abs

/** The crop preview places its corners on the detected page, drags, resets and warps. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraPreviewActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Listed in the same corner order as PAGE and the quad, so zipping pairs each handle with its
     * corner.
     */
    private val handles = listOf(R.id.topLeftView, R.id.topRightView, R.id.bottomRightView, R.id.bottomLeftView)

    private fun start(): CameraPreviewActivity {
        val file = writeJpeg(pageBitmap(), File(app.cacheDir, ExtraKeyStrings.CURRENT_IMAGE))
        val intent = Intent(app, CameraPreviewActivity::class.java).putExtra(ExtraKeyStrings.IMAGE_PATH, file.path)
        val activity = Robolectric.buildActivity(CameraPreviewActivity::class.java, intent).setup().get()
        activity.onWindowFocusChanged(true)
        idleUntil("the detected outline") { activity.findViewById<GlimmerView>(R.id.previewGlimmerView).quad != null }
        return activity
    }

    /**
     * x and y include the view's translation, so the centre follows a dragged handle.
     */
    private fun centre(activity: CameraPreviewActivity, id: Int): Pair<Float, Float> {
        val v = activity.findViewById<View>(id)
        return (v.x + v.width / 2) to (v.y + v.height / 2)
    }

    /** Where an image pixel is shown in the preview frame (fitCenter). */
    private fun shown(activity: CameraPreviewActivity, x: Int, y: Int): Pair<Float, Float> {
        // Matrix indices 0 and 4 are the x and y scale, 2 and 5 the translation; skew is ignored
        // because fitCenter only scales and translates. With scale 1.5 and translation (10, 0),
        // pixel (100, 200) maps to (160, 300).
        val values = FloatArray(9)
        activity.findViewById<ImageView>(R.id.imagePreviewView).imageMatrix.getValues(values)
        return (values[2] + x * values[0]) to (values[5] + y * values[4])
    }

    private fun assertNear(expected: Pair<Float, Float>, actual: Pair<Float, Float>) {
        assertTrue("$actual should be near $expected",
            abs(expected.first - actual.first) <= 4 && abs(expected.second - actual.second) <= 4)
    }

    /**
     * Sends DOWN at (100, 100) and MOVE by (dx, dy) in the handle's own coordinates, with no UP.
     * Idling 100 ms lets posted position updates run.
     */
    private fun drag(view: View, dx: Float, dy: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100f + dx, 100f + dy, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** The host draws the window, as a frame on the device would. */
    private fun drawFrame(activity: CameraPreviewActivity) {
        // The outline's validity is read after a draw, so the window is rendered into an
        // off-screen bitmap first.
        val root = activity.window.decorView
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
    }

    @Test
    fun anUnreadableImageClosesTheScreen() {
        // A text file under an image path cannot be decoded, so the screen must finish during
        // onCreate.
        val file = File(app.cacheDir, "notes.txt").apply { writeText("not an image") }
        val intent = Intent(app, CameraPreviewActivity::class.java).putExtra(ExtraKeyStrings.IMAGE_PATH, file.path)
        // A screen that finishes in onCreate goes no further than onCreate, as on a device.
        assertTrue(Robolectric.buildActivity(CameraPreviewActivity::class.java, intent).create().get().isFinishing)
    }

    @Test
    fun resetBeforeTheOutlineIsFoundLeavesTheCorners() {
        val file = writeJpeg(pageBitmap(), File(app.cacheDir, ExtraKeyStrings.CURRENT_IMAGE))
        val intent = Intent(app, CameraPreviewActivity::class.java).putExtra(ExtraKeyStrings.IMAGE_PATH, file.path)
        val activity = Robolectric.buildActivity(CameraPreviewActivity::class.java, intent).setup().get()
        val before = centre(activity, R.id.topLeftView)
        activity.findViewById<Button>(R.id.resetFrameButton).performClick()
        assertEquals(before, centre(activity, R.id.topLeftView))
    }

    @Test
    fun cornersFollowThePageAndDragResetAndContinueWarpIt() {
        val activity = start()
        // Each handle's centre must sit within 4 pixels of its PAGE corner as shown in the
        // preview.
        handles.zip(PAGE).forEach { (id, corner) ->
            assertNear(shown(activity, corner.first, corner.second), centre(activity, id))
        }

        val topLeft = activity.findViewById<DraggableView>(R.id.topLeftView)
        val before = centre(activity, R.id.topLeftView)
        // The wait checks for a move of more than 10 pixels, then the exact check allows 4 pixels
        // around the full (20, 15) move.
        drag(topLeft, 20f, 15f)
        idleUntil("the handle to move") { centre(activity, R.id.topLeftView).first > before.first + 10 }
        assertNear(before.first + 20 to before.second + 15, centre(activity, R.id.topLeftView))
        val glimmer = activity.findViewById<GlimmerView>(R.id.previewGlimmerView)
        // The quad holds view coordinates, so its top-left x equals the handle centre's x
        // truncated to an integer.
        assertEquals((before.first + 20).toInt(), glimmer.quad!!.topLeft.x)

        // Reset returns the handle to the detected corner, not to where it was laid out.
        activity.findViewById<Button>(R.id.resetFrameButton).performClick()
        assertNear(before, centre(activity, R.id.topLeftView))

        // Continue warps the image to the quad, writes the result and starts the editor with its
        // path.
        activity.findViewById<Button>(R.id.continueButton).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ImageEditorActivity::class.java.name, next.component!!.className)
        val path = next.getStringExtra(ExtraKeyStrings.IMAGE_PATH)!!
        val cropped = File(path).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // the page's longer edges: top/bottom about 200 px, sides about 280 px; all of it light
        assertTrue("width ${cropped.width}", cropped.width in 185..215)
        assertTrue("height ${cropped.height}", cropped.height in 265..295)
        // Checks points inset 5 pixels from three corners and the centre; the low byte of the ARGB
        // colour is the blue channel.
        for ((x, y) in listOf(5 to 5, cropped.width - 5 to 5, 5 to cropped.height - 5, cropped.width / 2 to cropped.height / 2)) {
            assertTrue("pixel $x,$y is light", (cropped.getPixel(x, y) and 0xff) > 180)
        }
    }

    @Test
    fun aFoldedOutlineAsksToResetTheFrame() {
        val activity = start()
        val initial = centre(activity, R.id.topLeftView)
        val topLeft = activity.findViewById<DraggableView>(R.id.topLeftView)
        val bottomRight = centre(activity, R.id.bottomRightView)
        // top-left dragged past the bottom-right corner: the outline crosses itself
        drag(topLeft, bottomRight.first - initial.first + 30, bottomRight.second - initial.second + 30)
        val glimmer = activity.findViewById<GlimmerView>(R.id.previewGlimmerView)
        drawFrame(activity)
        assertFalse(glimmer.isValidQuad)

        // With an invalid outline, Continue shows a dialog and starts nothing.
        activity.findViewById<Button>(R.id.continueButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
        // The positive button resets the frame: the handle returns near its detected place and the
        // image is still shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNear(initial, centre(activity, R.id.topLeftView))
        assertNotNull(activity.findViewById<ImageView>(R.id.imagePreviewView).drawable)
    }
}
