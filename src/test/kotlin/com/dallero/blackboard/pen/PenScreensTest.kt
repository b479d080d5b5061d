/*
 * These tests drive the pen screens against the test pen from PenBench. Each test first calls
 * readyPhone to reset the pen, grant permissions, enable Bluetooth and store or clear the pen
 * address. It then starts PenService with or without the connect command. Robolectric records a
 * started service instead of running it. So when a screen starts PenService, the test takes that
 * intent from nextStartedService and runs it on the same ServiceController. idle(ms) sleeps and
 * then drains the main looper, which gives the pen's replies time to arrive before the asserts.
 */
package com.dallero.blackboard.pen

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.app.NotificationManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.view.View
import androidx.preference.SwitchPreference
import com.dallero.blackboard.R
import com.dallero.blackboard.activities.ConnectSmartPenActivity
import com.dallero.blackboard.activities.DotCsvActivity
import com.dallero.blackboard.activities.PasscodeActivity
import com.dallero.blackboard.activities.SmartpenSettings
import com.dallero.blackboard.pen.PenBench.app
import com.dallero.blackboard.pen.PenBench.idle
import com.dallero.blackboard.pen.PenBench.line
import com.dallero.blackboard.pen.PenBench.pen
import com.dallero.blackboard.services.PenService
import com.dallero.blackboard.sync.neosmartpen.PenConnectionService
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.utilities.KDISharedPrefs
import com.poovam.pinedittextfield.SquarePinField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.io.File

/** The pairing wizard, the pen settings, the passcode and the dot CSV screens. */
@RunWith(RobolectricTestRunner::class)
class PenScreensTest {

    /**
     * The full pairing path is covered here: instructions, a failed scan, a retry, the found pen,
     * connect, and the settings screen.
     */
    @Test
    fun wizardFindsThePenConnectsAndOpensItsSettings() {
        // An empty stored address makes the wizard go through scanning.
        PenBench.readyPhone(pairedPen = false)
        // With a null command the service is created and bound, but no connect runs yet.
        val service = PenBench.startPenService(command = null)
        val wizard = Robolectric.buildActivity(ConnectSmartPenActivity::class.java).setup().get()
        // Location and Bluetooth are already fine: the wizard waits at the pairing instructions.
        assertEquals(View.VISIBLE, wizard.findViewById<View>(R.id.instruct_content).visibility)
        assertEquals(View.GONE, wizard.findViewById<View>(R.id.loc_content).visibility)
        // Continuing starts the scan that the next broadcasts answer.
        wizard.findViewById<Button>(R.id.instructions_continue_btn).performClick()
        idle()
        // A scan that ends without the pen fails the step; retry scans again.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        idle()
        assertEquals(View.VISIBLE, wizard.findViewById<View>(R.id.pair_header).findViewById<View>(R.id.failed_image).visibility)
        // Retry starts a new scan, which the found broadcast below answers.
        wizard.findViewById<Button>(R.id.retry_pen_pair).performClick()

        // The scan finds the pen, already bonded.
        val device = ShadowBluetoothDevice.newInstance(pen.penAddress)
        // The device gets the name from the app's string resource and a bonded state before it is
        // broadcast.
        shadowOf(device).setName(app.getString(R.string.carboncopypen_bt_name))
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        idle()
        assertEquals(pen.penAddress, KDISharedPrefs(app).penMacAddress)

        // The wizard started PenService to connect: run that command.
        val command = shadowOf(app).nextStartedService
        // getIntExtra returns -1 when the extra is missing, so a start without a command fails
        // here.
        assertEquals(PenService.CONNECT_PEN, command.getIntExtra(PenService.PEN_COMMAND, -1))
        // startId 1 is the first command this service controller runs.
        service.withIntent(command).startCommand(0, 1)
        idle()
        // The extra 900 ms gives the pen time to answer the connect before authorization is
        // checked.
        idle(900)
        assertTrue(pen.isAuthorized)
        // Once the pen is connected, the wizard opens the pen settings and finishes.
        assertEquals(SmartpenSettings::class.java.name, shadowOf(wizard).nextStartedActivity.component!!.className)
        assertTrue(wizard.isFinishing)
    }

    @Test
    fun wizardCancelsRetriesAFailedConnectAndSettingsUnpair() {
        PenBench.readyPhone(pairedPen = false)
        val first = Robolectric.buildActivity(ConnectSmartPenActivity::class.java).setup().get()
        // Cancelling closes the wizard, and the stored address stays empty.
        first.findViewById<Button>(R.id.cancel_pairing_btn).performClick()
        assertTrue(first.isFinishing)
        assertEquals("", KDISharedPrefs(app).penMacAddress)

        // The stored pen is out of range: the connect step fails; retry connects once it is back.
        PenBench.readyPhone()
        // The pen now answers to another address, so connecting to the stored one fails.
        pen.penAddress = "00:11:22:33:44:55"
        val service = PenBench.startPenService(command = null)
        val wizard = Robolectric.buildActivity(ConnectSmartPenActivity::class.java).setup().get()
        // The test runs the connect command that the wizard started.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)
        idle()
        val connectHeader = wizard.findViewById<View>(R.id.pen_connect_header)
        assertEquals(View.VISIBLE, connectHeader.findViewById<View>(R.id.failed_image).visibility)
        assertFalse(wizard.isFinishing)
        // Restoring the pen's address makes the stored pen reachable again before retrying.
        pen.penAddress = KDISharedPrefs(app).penMacAddress
        wizard.findViewById<Button>(R.id.retry_pen_connect).performClick()
        // startId 2, because this is the second command on the same service.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        idle()
        idle(900)
        assertTrue(pen.isAuthorized)
        val settings = shadowOf(wizard).nextStartedActivity
        assertEquals(SmartpenSettings::class.java.name, settings.component!!.className)

        // Unpair in the settings forgets the stored pen and closes the screen.
        val screen = Robolectric.buildActivity(SmartpenSettings::class.java, settings).setup().get()
        idle()
        // The unpair menu item clears the stored address and closes the screen.
        shadowOf(screen).clickMenuItem(R.id.unpair_smartpen)
        assertEquals("", KDISharedPrefs(app).penMacAddress)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun settingsShowThePenStatusAndSendChanges() {
        PenBench.readyPhone()
        PenBench.startPenService()
        val screen = Robolectric.buildActivity(SmartpenSettings::class.java).setup().get()
        idle()
        // The preference fragment is indexed by preference key.
        val prefs = screen._prefFragment
        // The status comes from the test pen: its address, firmware and battery.
        assertEquals(pen.penAddress, prefs["pen_mac"]!!.summary)
        assertEquals("Firmware 1.10", prefs["pref_fw_version"]!!.summary)
        assertEquals("90%", prefs["pref_battery"]!!.summary)
        val beep = prefs["pref_pen_beep"] as SwitchPreference
        assertTrue(beep.isChecked)
        // The spinner is INVISIBLE here, not GONE.
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.penSettingsSpinner).visibility)

        // Clicking the switch sends the change to the pen, and the pen's new state then shows in
        // the switch.
        beep.performClick()
        idle()
        assertFalse(pen.beep)
        assertFalse(beep.isChecked)
    }

    @Test
    fun lockedPenAsksForItsPasscodeAndCountsWrongOnes() {
        PenBench.readyPhone()
        // The pen's passcode differs from the saved one, so the automatic unlock attempt fails.
        pen.penPassword = "1234"
        KDISharedPrefs(app).penPasscode = "0000"
        PenBench.startPenService()
        // The saved passcode is tried first; when it fails the user is asked through a notification.
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // singleOrNull yields null when there is no matching notification, and also when there are
        // several.
        fun asked() = nm.allNotifications.singleOrNull { it.extras.getCharSequence("android.title")?.toString() == "Unlock the pen" }
        val end = System.currentTimeMillis() + 10_000
        // The test polls in 100 ms steps for up to 10 seconds until the unlock notification is
        // posted.
        while (asked() == null && System.currentTimeMillis() < end) idle(100)
        assertEquals("pen_unlock_id", asked()!!.channelId)

        // The Unlock op opens the screen for entering the pen's current passcode.
        val unlock = Intent(app, PasscodeActivity::class.java).putExtra(ExtraKeyStrings.PASSCODE_TYPE, PasscodeActivity.PasscodeOp.Unlock)
        val screen = Robolectric.buildActivity(PasscodeActivity::class.java, unlock).setup().get()
        idle()
        // Setting four digits submits the code, and a wrong code reports the attempts left.
        screen.findViewById<SquarePinField>(R.id.pin_entry).setText("9999")
        idle()
        // After this wrong entry, eight attempts are left.
        assertEquals("Wrong passcode, 8 attempts left", screen.findViewById<TextView>(R.id.pin_error).text.toString())
        // The factory reset notice appears after a wrong code.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.factory_reset_info).visibility)

        // After the correct code, the pen is authorized and the code is saved in place of 0000.
        screen.findViewById<SquarePinField>(R.id.pin_entry).setText("1234")
        idle()
        idle(800)
        assertTrue(pen.isAuthorized)
        assertEquals("1234", KDISharedPrefs(app).penPasscode)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun dotScreenShowsDotsClearsAndWritesTheCsv() {
        PenBench.readyPhone()
        PenBench.startPenService()
        val screen = Robolectric.buildActivity(DotCsvActivity::class.java).setup().get()
        idle()
        val live = screen.findViewById<EditText>(R.id.live_view)
        // With timestamp and pressure unchecked, the live view shows only the dot type and x, y.
        screen.findViewById<CheckBox>(R.id.dot_timestamp).isChecked = false
        screen.findViewById<CheckBox>(R.id.dot_pressure).isChecked = false
        // Two dots produce a PEN_DOWN line and a PEN_UP line, with no PEN_MOVE between them.
        pen.writeStroke(3, 27, 0, 333, listOf(1.5f to 2f, 3f to 4f), 100)
        idle(); idle(500)
        assertEquals("PEN_DOWN, 1.5, 2.0, \nPEN_UP, 3.0, 4.0, \n", live.text.toString())

        // Clearing empties the live view.
        screen.findViewById<Button>(R.id.clear_dots).performClick()
        assertEquals("", live.text.toString())
        // The CSV below holds only this second stroke of three dots. The last argument, 200,
        // appears in the fourth column, while the fifth column rises by 5 per dot: 200, 205, 210.
        pen.writeStroke(3, 27, 0, 333, listOf(5f to 6f, 7f to 8f, 9f to 10f), 200)
        idle(); idle(500)
        screen.findViewById<EditText>(R.id.dot_filename).setText("dots")
        // A second export under the same name replaces the first.
        screen.findViewById<Button>(R.id.send_dots).performClick()
        screen.findViewById<Button>(R.id.send_dots).performClick()
        // The export writes the file into the cache dir under the name entered plus ".csv".
        val rows = File(screen.cacheDir, "dots.csv").readLines()
        // The header constant is trimmed before comparing, because readLines drops line endings.
        assertEquals(DotCsvActivity.CSV_HEADER.trim(), rows[0])
        assertEquals(listOf("5.0,6.0,PEN_DOWN,200,200", "7.0,8.0,PEN_MOVE,200,205", "9.0,10.0,PEN_UP,200,210"),
            rows.drop(1).map { it.split(",").take(5).joinToString(",") })
        // Sending the CSV opens a chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).nextStartedActivity.action)
    }

    @Test
    fun restoringDefaultsChangesOneSettingPerStatusUntilThePenMatches() {
        PenBench.readyPhone()
        PenBench.startPenService()
        // Beep is turned off and auto shutdown set to 20 minutes, so the pen differs from the
        // defaults and the restore item is shown.
        pen.reqSetupPenBeepOnOff(false)
        pen.reqSetupAutoShutdownTime(20)
        idle()
        val screen = Robolectric.buildActivity(SmartpenSettings::class.java).setup().get()
        idle()
        val restore = screen._prefFragment["pref_restore_pen_defaults"]!!
        assertTrue(restore.isVisible)
        assertEquals("Turns off after 20 minutes", screen._prefFragment["pref_pen_shutdown_time"]!!.summary)

        // Restore brings the pen back to 60 minutes and beep on. The item then hides, and the
        // spinner stops.
        restore.performClick()
        idle()
        assertEquals(60, pen.autoShutdownMinutes)
        assertTrue(pen.beep)
        assertFalse(restore.isVisible)
        assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.penSettingsSpinner).visibility)
    }

    @Test
    fun changingThePasscodeRejects0000AndSetsANewOne() {
        PenBench.readyPhone()
        val service = PenBench.startPenService()
        // Opened without a passcode type, the screen asks for a new passcode.
        val screen = Robolectric.buildActivity(PasscodeActivity::class.java).setup().get()
        // The screen's connect command reaches the connected pen: the link and its notification stay.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        idle()
        assertTrue(PenConnectionService.isPenConnected)
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        assertEquals("Connected", shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .getNotification(656).extras.getCharSequence("android.text").toString())
        assertEquals("Choose a new passcode", screen.findViewById<TextView>(R.id.pin_title).text.toString())
        // A code of 0000 is rejected, and neither the pen nor the stored passcode changes.
        screen.findViewById<SquarePinField>(R.id.pin_entry).setText("0000")
        idle()
        assertEquals("0000 cannot be used as a passcode", screen.findViewById<TextView>(R.id.pin_error).text.toString())
        assertEquals(null, pen.penPassword)
        assertEquals("", KDISharedPrefs(app).penPasscode)

        // A valid code is set on the pen, saved in the prefs, and closes the screen.
        screen.findViewById<SquarePinField>(R.id.pin_entry).setText("4321")
        idle()
        idle(800)
        assertEquals("4321", pen.penPassword)
        assertEquals("4321", KDISharedPrefs(app).penPasscode)
        assertTrue(screen.isFinishing)
    }
}
