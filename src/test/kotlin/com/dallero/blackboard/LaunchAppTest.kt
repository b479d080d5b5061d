/*
 * Replays a first start on a fixed 360 by 640 dp xhdpi screen with native graphics, so screenshots
 * show real drawing. The launcher activity is taken from the manifest and the main-looper clock is
 * moved on 2 s. Started intents are then drained into a queue, and each one is built as an
 * activity, given 500 ms, printed and saved. Screens opened by a screen join the end of the queue,
 * so they are handled in start order. The shot counter numbers the PNGs, and dialogsSeen makes
 * each dialog get saved once.
 */
package com.dallero.blackboard

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.dallero.blackboard.activities.ArchiveActivity
import com.dallero.blackboard.activities.BlackBoardApp
import com.dallero.blackboard.activities.CrashConsentActivity
import com.dallero.blackboard.activities.SplashScreenActivity
import com.dallero.blackboard.activities.WalkthroughActivity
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
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Starts the app as the host does on a first run: the manifest's application, the launcher
 * activity, 2 s, then every screen the app opens, in order; prints each one and saves its PNG.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchAppTest {
    /**
     * Bumped once per screen, so the files sort in opening order; a dialog reuses its screen's
     * number.
     */
    private var shot = 0
    private var dialogsSeen = 0

    @Test
    fun firstRunOpensSplashArchiveConsentAndWalkthrough() {
        // ArchiveActivity keeps a static instance count that outlives a single test; zeroing it
        // makes this run start from none.
        ArchiveActivity.instanceCount = 0
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is BlackBoardApp)
        // The launch intent comes from the manifest's launcher entry, as a home screen would find
        // it.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        assertEquals(SplashScreenActivity::class.java, launcher)
        val splash = Robolectric.buildActivity(launcher, launch).setup().get()
        show(splash)
        // Two seconds of main-looper time, after which the splash must have finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(splash.isFinishing)

        // Robolectric hands started intents back newest first: keep them in start order.
        val queue = ArrayDeque(startedSince())
        val opened = mutableListOf<Class<*>>()
        while (queue.isNotEmpty()) {
            val next = queue.removeFirst()
            val name = next.component?.className ?: continue  // e.g. a link for the browser
            @Suppress("UNCHECKED_CAST")
            val screen = Robolectric.buildActivity(Class.forName(name) as Class<out Activity>, next).setup().get()
            // Lets each screen's posted start-up work run, which may start further screens.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            opened += screen.javaClass
            show(screen)
            queue.addAll(startedSince())
        }
        // The archive opens the consent screen and then, on a first run, the walkthrough on top of it.
        assertEquals(listOf(ArchiveActivity::class.java, CrashConsentActivity::class.java, WalkthroughActivity::class.java), opened)
        println("in front: ${opened.last().simpleName} (beneath it: ${opened.dropLast(1).reversed().joinToString { it.simpleName }})")
    }

    /**
     * Takes intents off the application's started queue until it returns null, then reverses them.
     */
    private fun startedSince(): List<Intent> =
        generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList().reversed()

    /** Prints the screen now in front and saves a PNG of it (and of a dialog it shows). */
    private fun show(activity: Activity) {
        println("screen: ${activity.javaClass.simpleName}")
        save(activity.window.decorView, "${++shot}_${activity.javaClass.simpleName}.png")
        // Only dialogs shown since the last call that are still showing are saved.
        ShadowDialog.getShownDialogs().drop(dialogsSeen).filter { it.isShowing }.forEach { dialog ->
            println("dialog shown by ${activity.javaClass.simpleName}")
            save(dialog.window!!.decorView, "${shot}_${activity.javaClass.simpleName}_dialog.png")
        }
        dialogsSeen = ShadowDialog.getShownDialogs().size
    }

    private fun save(root: View, name: String) {
        // A decor view that has not been laid out is measured at screen width and at most screen
        // height, then laid out so the bitmap has a size.
        if (root.width == 0 || root.height == 0) {
            val dm = root.resources.displayMetrics
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.AT_MOST))
            root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The screenshot.dir system property can override the output directory.
        val out = File(System.getProperty("screenshot.dir", "target/screenshots"), name)
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Fails the test if the PNG came out empty.
        assertNotNull(out.takeIf { it.length() > 0 })
        println("saved ${out.path} (${bitmap.width}x${bitmap.height})")
    }
}
