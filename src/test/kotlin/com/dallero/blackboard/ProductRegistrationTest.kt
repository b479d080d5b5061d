/*
 * Drives ProductRegistrationActivity under Robolectric against a RegistrationWebhookServer that is
 * started before each test, with its URL handed to ProductRegistrationVM through a system
 * property. Each test opens the activity with firstRun cleared and fills the email and serial
 * fields through submit, which then clicks the submit button. Where a request goes out,
 * awaitAnswer pumps the main looper until the progress bar hides. Assertions then read the
 * server's recorded registrations, the latest toast, the KDISharedPrefs flags and the next started
 * activity. The @After step stops the server and clears the property, because both outlive the
 * test otherwise.
 */
package com.dallero.blackboard

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import android.widget.ProgressBar
import com.dallero.blackboard.activities.ArchiveActivity
import com.dallero.blackboard.activities.ProductRegistrationActivity
import com.dallero.blackboard.activities.WalkthroughActivity
import com.dallero.blackboard.utilities.KDISharedPrefs
import com.dallero.blackboard.viewmodel.ProductRegistrationVM
import com.dallero.blackboard.webhook.RegistrationWebhookServer
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress

/** ProductRegistrationActivity + ProductRegistrationVM against the local stand-in webhook. */
@RunWith(RobolectricTestRunner::class)
class ProductRegistrationTest {
    /**
     * A getter rather than a stored value, so each access reads whatever application Robolectric
     * holds at that moment.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Assigned in pointAtStandIn and stopped in stopStandIn, so each test gets its own server and
     * its own recorded registrations.
     */
    private lateinit var webhook: RegistrationWebhookServer

    @Before
    fun pointAtStandIn() {
        // start() returns the server itself, so the started instance is what gets stored and what
        // supplies the url on the next line.
        webhook = RegistrationWebhookServer().start()
        // Set before any activity is opened, so every submit in the test posts to this local
        // server.
        System.setProperty(ProductRegistrationVM.WEBHOOK_URL_PROPERTY, webhook.url)
        // With firstRun true, opening the form starts WalkthroughActivity, as
        // firstVisitShowsTheWalkthroughOnce checks, which would add a started activity to every
        // test.
        KDISharedPrefs(app).firstRun = false
    }

    @After
    fun stopStandIn() {
        // The system property is JVM-wide, so clearing it keeps one test's server URL from
        // reaching later tests or test classes.
        webhook.stop()
        System.clearProperty(ProductRegistrationVM.WEBHOOK_URL_PROPERTY)
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and listeners
     * exist when get() returns it.
     */
    private fun open() = Robolectric.buildActivity(ProductRegistrationActivity::class.java).setup().get()

    /**
     * Both fields are filled before the click because validation and the request happen on the
     * click.
     */
    private fun ProductRegistrationActivity.submit(email: String, serial: String) {
        findViewById<EditText>(R.id.emailEditText).setText(email)
        findViewById<EditText>(R.id.serialEditText).setText(serial)
        findViewById<Button>(R.id.submitButton).performClick()
    }

    /** Volley answers from its own threads through the main looper. */
    private fun ProductRegistrationActivity.awaitAnswer() {
        // The progress bar acts as the in-flight signal: it must be shown right after submit and
        // hidden once an answer has been handled.
        val progress = findViewById<ProgressBar>(R.id.progressBar)
        // Failing here means the click never started a request, for example because validation
        // refused the input.
        assertEquals(View.VISIBLE, progress.visibility)
        // A 10-second real-time deadline; if it passes, the final assertion fails instead of the
        // loop hanging.
        val end = System.currentTimeMillis() + 10_000
        while (progress.visibility == View.VISIBLE && System.currentTimeMillis() < end) {
            // Runs the callbacks Volley posted to the main looper, and the 20 ms sleep gives its
            // network thread time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun emptyEmailAndBadSerialAreRefusedWithTheirMessages() {
        val activity = open()
        // Empty email with a well-formed serial: only the email message is expected.
        activity.submit("", "AB12-3456")
        assertEquals(app.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast())
        // A valid email but a serial containing a space and a slash gets the serial message.
        activity.submit("ann@example.com", "AB 12/3456")
        assertEquals(app.getString(R.string.invalid_serial), ShadowToast.getTextOfLatestToast())
        // Neither refusal shows the progress bar, and the server receives nothing.
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.progressBar).visibility)
        assertTrue(webhook.registrations.isEmpty())
    }

    @Test
    fun submitRegistersWithTheWebhookAndStoresIt() {
        val activity = open()
        // The country comes from the device's locale.
        assertEquals("United States", activity.findViewById<EditText>(R.id.countryEditText).text.toString())
        // The checkbox state becomes the last field of the recorded Registration, so true is
        // expected below.
        activity.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        // The spaces around the email are expected to be trimmed in the recorded value, while the
        // plus sign is kept.
        activity.submit(" ann+news@example.com ", "AB12-3456")
        activity.awaitAnswer()
        assertEquals(listOf(RegistrationWebhookServer.Registration("ann+news@example.com", "AB12-3456", "United States", true)),
            webhook.registrations)
        assertTrue(KDISharedPrefs(app).productRegistered)
        // On success the activity starts ArchiveActivity and finishes itself.
        assertEquals(ArchiveActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedRegistrationReportsFailureAndStaysOnTheForm() {
        // With accepting false the server refuses, so the failure toast shows, productRegistered
        // stays false and the form stays open.
        webhook.accepting = false
        val activity = open()
        activity.submit("ann@example.com", "AB12-3456")
        activity.awaitAnswer()
        assertEquals(app.getString(R.string.register_fail), ShadowToast.getTextOfLatestToast())
        assertFalse(KDISharedPrefs(app).productRegistered)
        assertFalse(activity.isFinishing)
        // An answer that is not JSON is a failure too.
        val plain = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> ex.sendResponseHeaders(200, 2); ex.responseBody.use { it.write("OK".toByteArray()) } }
            start()
        }
        // Points the property at the plain server; the @After step clears this value as well.
        System.setProperty(ProductRegistrationVM.WEBHOOK_URL_PROPERTY, "http://127.0.0.1:${plain.address.port}/")
        activity.submit("ann@example.com", "AB12-3456")
        activity.awaitAnswer()
        // Stopped only after the answer was handled, with no grace delay.
        plain.stop(0)
        assertFalse(KDISharedPrefs(app).productRegistered)
    }

    @Test
    fun skipCountsAndTheThirdSkipMakesLaterVisitsSkipThemselves() {
        // The count starts at 1, so the first skip below is the second one overall.
        KDISharedPrefs(app).skipCount = 1
        val second = open()
        second.findViewById<Button>(R.id.skipButton).performClick()
        assertEquals(2, KDISharedPrefs(app).skipCount)
        // Skipping bumps the count and closes the form.
        assertTrue(second.isFinishing)
        val third = open()
        // At two skips the form is still shown.
        assertFalse(third.isFinishing)
        third.findViewById<Button>(R.id.skipButton).performClick()
        assertEquals(3, KDISharedPrefs(app).skipCount)
        // Drops the intents queued so far, so the next assertion sees only what the third visit
        // starts.
        shadowOf(app).clearNextStartedActivities()
        val later = open()
        // Once three skips are stored, opening the form finishes at once and goes to
        // ArchiveActivity.
        assertTrue(later.isFinishing)
        assertEquals(ArchiveActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun countryPickerFillsTheCountryAndSerialHelpShows() {
        val activity = open()
        // Tapping the country field opens a list dialog, and the idle lets it show.
        activity.findViewById<EditText>(R.id.countryEditText).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        val list = picker.listView
        // Finds Canada's position by the adapter's item text; first() throws if the list has no
        // such entry.
        val canada = (0 until list.adapter.count).first { list.adapter.getItem(it) == "Canada" }
        // Fires the dialog's item listener, which is expected to fill the field and dismiss the
        // picker.
        list.performItemClick(list, canada, canada.toLong())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Canada", activity.findViewById<EditText>(R.id.countryEditText).text.toString())
        assertFalse(picker.isShowing)

        activity.findViewById<ImageButton>(R.id.serialInfoButton).performClick()
        val help = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(help.isShowing)
        // The help dialog closes through its positive button.
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(help.isShowing)
    }

    @Test
    fun firstVisitShowsTheWalkthroughOnce() {
        // The first open starts WalkthroughActivity, and the second starts nothing, so the test
        // expects the first visit to clear the flag.
        KDISharedPrefs(app).firstRun = true
        open()
        assertEquals(WalkthroughActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        shadowOf(app).clearNextStartedActivities()
        open()
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
