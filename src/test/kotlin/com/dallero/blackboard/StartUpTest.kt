/*
 * Checks BlackBoardApp's start-up work and SplashScreenActivity's timed hand-off to the archive.
 * The first test relies on Robolectric having already run the application's onCreate. It checks
 * the shared context, where the Realm file lands, that analytics and crash collection stay off
 * without stored consent, and that the pen controller is the PenCtrl singleton. It then steps the
 * main looper to either side of the two-second splash delay. The second test prepares internal
 * files and calls onCreate again to check the one-time move to external storage, which the
 * isStorageExternal flag guards.
 */
package com.dallero.blackboard

import android.os.Looper
import com.dallero.blackboard.activities.ArchiveActivity
import com.dallero.blackboard.activities.BlackBoardApp
import com.dallero.blackboard.activities.SplashScreenActivity
import com.dallero.blackboard.utilities.KDISharedPrefs
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.realm.Realm
import kr.neolab.sdk.pen.PenCtrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The app's start (BlackBoardApp, SplashScreenActivity) and its one-time storage move. */
@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    /**
     * The cast throws if the test application is not BlackBoardApp.
     */
    private val app get() = RuntimeEnvironment.getApplication() as BlackBoardApp

    @Test
    fun launchSetsUpTheAppAndOpensTheArchiveAfterTwoSeconds() {
        // appContext is filled during onCreate and must refer to this very application instance.
        assertSame(app, BlackBoardApp.appContext.get())
        // The store lives in the external files dir.
        Realm.getDefaultInstance()
        assertTrue(File(app.getExternalFilesDir(null), "default.realm").isFile)
        // No consent stored yet: nothing is collected.
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled())
        assertFalse(FirebaseAnalytics.getInstance(app).isAnalyticsCollectionEnabled())
        // assertSame requires the app to hold the PenCtrl singleton itself rather than another
        // controller.
        assertSame(PenCtrl.getInstance(), app.penController)

        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // Idling for 1900 ms shows nothing started yet; the next 100 ms reaches the two-second
        // mark, at which point ArchiveActivity starts and the splash finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        assertFalse(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(ArchiveActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun firstStartMovesImagesAndDatabaseOutOfInternalStorageOnce() {
        val internal = app.filesDir
        val external = app.getExternalFilesDir(null)!!
        // An install from before the move: data in the internal files dir, flag not set.
        KDISharedPrefs(app).isStorageExternal = false
        val names = listOf("page.jpg", "page.ink", "thumb.png", "default.realm")
        // Each of these four files gets a distinct content, so each can be recognized after the
        // move.
        names.forEach { File(internal, it).writeText("old $it") }
        // Expected to stay in the internal files dir after the move.
        File(internal, "notes.txt").writeText("stays")
        // A copy already in the external dir sets up the no-overwrite case checked below.
        File(external, "thumb.png").writeText("already moved")

        // Robolectric already ran onCreate once when the test started, so it is called again here
        // to run the move with the prepared files.
        app.onCreate()

        assertTrue(KDISharedPrefs(app).isStorageExternal)
        for (name in listOf("page.jpg", "page.ink", "default.realm")) {
            assertFalse(name, File(internal, name).exists())
            assertEquals("old $name", File(external, name).readText())
        }
        // An existing copy is never overwritten; its source is kept.
        assertEquals("already moved", File(external, "thumb.png").readText())
        assertTrue(File(internal, "thumb.png").exists())
        assertTrue(File(internal, "notes.txt").exists())

        // Later starts leave the internal files alone.
        File(internal, "later.jpg").writeText("new")
        // The flag is now true, so this start must leave later.jpg in the internal dir.
        app.onCreate()
        assertTrue(File(internal, "later.jpg").exists())
    }
}
