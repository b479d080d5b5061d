/*
 * Covers the crash-report consent screen, the walkthrough pager and the registration prompt that
 * the archive shows. All of them read or write KDISharedPrefs. Calling app.onCreate() again stands
 * for the next start, after which the Crashlytics and Analytics collection flags are checked.
 * Zeroing ArchiveActivity.instanceCount before each test and before each further archive launch
 * makes that launch count as a fresh start.
 */
package com.dallero.blackboard

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.dallero.blackboard.activities.ArchiveActivity
import com.dallero.blackboard.activities.BlackBoardApp
import com.dallero.blackboard.activities.CrashConsentActivity
import com.dallero.blackboard.activities.WalkthroughActivity
import com.dallero.blackboard.utilities.KDISharedPrefs
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Crash-report consent, the walkthrough and the one-time registration prompt. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val app get() = RuntimeEnvironment.getApplication() as BlackBoardApp
    /**
     * Moves the main-looper clock on by ms, running the tasks that come due; the default 0 runs
     * only those due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Robolectric draws no frames by itself: draw ~1 s of them, so the pager's scroll runs. */
    private fun frames(activity: Activity) {
        val root = activity.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        // 60 rounds of 16 ms, each drawing the whole decor view into one reused canvas.
        repeat(60) { idle(16); root.draw(canvas) }
    }

    @Before
    fun newProcess() {
        ArchiveActivity.instanceCount = 0
    }

    /**
     * Builds the consent screen and answers its dialog with the given button. Any answer must
     * finish the activity.
     */
    private fun answerConsent(button: Int): CrashConsentActivity {
        val consent = Robolectric.buildActivity(CrashConsentActivity::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.getButton(button).performClick()
        idle()
        assertTrue(consent.isFinishing)
        return consent
    }

    @Test
    fun consentYesIsStoredAndTheNextStartCollects() {
        answerConsent(DialogInterface.BUTTON_POSITIVE)
        val prefs = KDISharedPrefs(app)
        assertTrue(prefs.consentCollected)
        assertTrue(prefs.reportCrashes)
        // The choice is also written to the default shared preferences file under
        // pref_report_crashes.
        assertTrue(app.getSharedPreferences(app.packageName + "_preferences", 0).getBoolean("pref_report_crashes", false))
        // Takes effect on the next start.
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled())
        // Running the application's onCreate again applies the stored choice.
        app.onCreate()
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled())
        assertTrue(FirebaseAnalytics.getInstance(app).isAnalyticsCollectionEnabled())
        // Once answered, the archive no longer asks.
        CrashConsentActivity.requestConsentIfNeeded(app)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun consentNoIsStoredAndTheNextStartDoesNotCollect() {
        // Reporting starts on and is applied, so answering No is seen to turn it off.
        KDISharedPrefs(app).reportCrashes = true
        app.onCreate()
        answerConsent(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(KDISharedPrefs(app).consentCollected)
        assertFalse(KDISharedPrefs(app).reportCrashes)
        app.onCreate()
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled())
        assertFalse(FirebaseAnalytics.getInstance(app).isAnalyticsCollectionEnabled())
    }

    @Test
    fun consentPrivacyPolicyOpensTheLinkAndAsksAgainOnReturn() {
        val controller = Robolectric.buildActivity(CrashConsentActivity::class.java).setup()
        val first = ShadowAlertDialog.getLatestAlertDialog()
        // The neutral button is the privacy policy link.
        first.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        val link = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(app.getString(R.string.privacy_policy_url), link.dataString)
        // Opening the link records no answer.
        assertFalse(KDISharedPrefs(app).consentCollected)
        // Pausing and resuming stands for coming back from the browser; a new dialog must show.
        controller.pause().resume()
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun walkthroughContinueSkipAndGetStarted() {
        val activity = Robolectric.buildActivity(WalkthroughActivity::class.java).setup().get()
        idle(100)
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        val next = activity.findViewById<Button>(R.id.tutoContinueButton)
        val skip = activity.findViewById<Button>(R.id.tutoSkipButton)
        // Seven walkthrough pages, indices 0 to 6.
        assertEquals(7, pager.adapter!!.count)
        assertEquals(app.getString(R.string.continue_string), next.text.toString())

        // The first page's button is the learn-more link.
        activity.findViewById<Button>(R.id.tutoButton).performClick()
        assertEquals(app.getString(R.string.blackboard_learn_url), shadowOf(app).nextStartedActivity.dataString)

        next.performClick()
        frames(activity)
        assertEquals(1, pager.currentItem)
        // A scroll equal to one page width means the scroll to page 1 has ended.
        assertEquals(pager.width, pager.scrollX)
        skip.performClick()
        frames(activity)
        // Skip jumps straight to the last page.
        assertEquals(6, pager.currentItem)
        assertEquals(app.getString(R.string.get_started), next.text.toString())
        assertEquals(View.GONE, skip.visibility)
        assertFalse(activity.isFinishing)
        next.performClick()
        // On the last page the button reads "get started" and finishes the walkthrough.
        assertTrue(activity.isFinishing)

        // Up is taken: the walkthrough has the archive that opens it as its parent (the system
        // then navigates up to it).
        val again = Robolectric.buildActivity(WalkthroughActivity::class.java).setup().get()
        // clickMenuItem returns true when the activity handled home.
        assertTrue(shadowOf(again).clickMenuItem(android.R.id.home))
    }

    @Test
    fun firstRunShowsTheWalkthroughAndOnlyTheNextStartPromptsForRegistrationOnce() {
        // Consent is already answered, so the first screen the archive starts is the walkthrough.
        KDISharedPrefs(app).consentCollected = true
        // First run: the walkthrough, no prompt.
        Robolectric.buildActivity(ArchiveActivity::class.java).setup()
        assertEquals(WalkthroughActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // No dialog of any kind on the first run.
        assertNull(ShadowDialog.getLatestDialog())

        // Next start: the registration prompt; Yes opens the registration page.
        ArchiveActivity.instanceCount = 0
        Robolectric.buildActivity(ArchiveActivity::class.java).setup()
        // The walkthrough is not started again.
        assertNull(shadowOf(app).nextStartedActivity)
        val prompt = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(prompt.isShowing)
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(app.getString(R.string.product_registration_url), shadowOf(app).nextStartedActivity.dataString)

        // The start after that asks no more.
        ArchiveActivity.instanceCount = 0
        Robolectric.buildActivity(ArchiveActivity::class.java).setup()
        // The latest dialog is still the earlier prompt, so no new one was shown.
        assertEquals(prompt, ShadowDialog.getLatestDialog())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
