/*
 * Shows a pen's settings as a preference screen and sends changes to the pen through the
 * PenService binder. onCreate adds the fragment and binds the service. The connection callback
 * subscribes to PEN_STATUS and PEN_DISCONNECTED messages on the main thread. Each status message
 * rebuilds the preferences from the pen's JSON, and every change handler locks the UI, sends one
 * setting and asks for a new status. The status reply then unlocks the UI, unless defaultChecker
 * reports that settings are still being applied, in which case it asks again.
 */
package com.dallero.blackboard.activities

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.dallero.blackboard.R
import com.dallero.blackboard.services.PenService
import com.dallero.blackboard.sync.neosmartpen.PenConnectionService
import com.dallero.blackboard.sync.neosmartpen.PenDefaultSettings
import com.dallero.blackboard.sync.neosmartpen.PenSettings
import com.dallero.blackboard.utilities.KDISharedPrefs
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kr.neolab.sdk.pen.penmsg.PenMsgType

class SmartpenSettings : AppCompatActivity() {

    class SmartpenPreferenceFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.smartpen_settings, rootKey)
            // The MAC summary is read once, when the preferences are created, and is not refreshed
            // by status messages.
            findPreference<Preference>("pen_mac")?.summary = KDISharedPrefs().penMacAddress

            get("pref_restore_pen_defaults")!!.isVisible = false
        }

        /**
         * Lets the activity write _prefFragment["key"]; the result is null when the key is not in
         * the XML resource.
         */
        operator fun get( prefKey: String ): Preference? {
            return findPreference<Preference>( prefKey)
        }
    }

    /**
     * Assigned in onCreate before bindService is called, so it is initialized by the time the
     * connection callback runs.
     */
    lateinit var _prefFragment: SmartpenPreferenceFragment
    /**
     * One instance lives for the whole activity, so any state it keeps between isApplyingSettings
     * and areSettingsDefault carries across status messages.
     */
    val defaultChecker = PenDefaultSettings()
    // The subscriptions on the service's events, dropped on a new connection and at destroy
    private val penEvents = CompositeDisposable()

    private val penSettingsConnector = object : ServiceConnection {
        // Disconnection tears nothing down; the subscriptions stay until the next connection
        // clears them or onDestroy disposes them.
        override fun onServiceDisconnected(name: ComponentName) {
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // clear, unlike dispose, leaves the container able to take the new subscriptions added
            // below.
            penEvents.clear()
            // If the binder is some other type, nothing is wired up.
            val binder = service as? PenConnectionService.PenBinder ?: return

            // Prep prefs:
            _prefFragment[  "pref_fw_version" ]?.run {
                // Filled once per connection, since the firmware version is not read from status
                // messages.
                summary = String.format(getString(R.string.pen_firmware_template), binder.penFirmwareVersion)
            }

            // Runs on every PEN_STATUS message, and each getPenStatus call below leads to one. Each run
            // rewrites every value and re-registers every listener.
            penEvents.add(binder.penMessageEvents[PenMsgType.PEN_STATUS].
                    observeOn( AndroidSchedulers.mainThread()).subscribe { msg ->
                val jobj = msg.contentByJSONObject
                // The same JSON is also read directly below for the battery level, which
                // PenSettings is not asked for.
                val penSettings = PenSettings(jobj)

                // While this returns true, each reply triggers another request and the UI stays
                // locked, so only a status that is no longer being applied reaches unlockUI.
                if ( defaultChecker.isApplyingSettings(penSettings, binder) ) {
                    binder.getPenStatus()
                } else {
                    unlockUI()
                }

                _prefFragment["pref_restore_pen_defaults"]!!.isVisible = !defaultChecker.areSettingsDefault()
                _prefFragment["pref_restore_pen_defaults"]!!.setOnPreferenceClickListener {
                    lockUI()
                    defaultChecker.applyDefaults(binder)
                    binder.getPenStatus()
                    // The switch has already toggled before this listener runs, so isChecked is
                    // the new state; returning false leaves the click to the preference's further
                    // handling.
                    false
                }

                _prefFragment["pref_battery"]?.run {
                    val battery = jobj.getInt("battery")
                    // Values above 100 mean charging: 85 shows "85%", while 101 shows the charging
                    // string.
                    summary = if (battery <= 100) "$battery%" else getString(R.string.pen_charging)
                }

                _prefFragment["pref_pen_auto_on"].run {
                    // The cast requires this key to be a SwitchPreference in the XML, as for the
                    // other switches below.
                    this as SwitchPreference
                    isChecked = penSettings.penTip
                    setOnPreferenceClickListener {
                        lockUI()
                        binder.setAutoPowerOn(isChecked)
                        binder.getPenStatus()
                        false
                    }
                }

                _prefFragment["pref_pen_beep"].run {
                    this as SwitchPreference
                    isChecked = penSettings.penSound
                    setOnPreferenceClickListener {
                        lockUI()
                        binder.setAllowBeep(isChecked)
                        binder.getPenStatus()
                        false
                    }
                }

                _prefFragment["pref_pen_cap_power"].run {
                    this as SwitchPreference
                    isChecked = penSettings.penCap
                    setOnPreferenceClickListener {
                        lockUI()
                        binder.setPowerOnPenCap(isChecked)
                        binder.getPenStatus()
                        false
                    }
                }

                _prefFragment["pref_pen_shutdown_time"].run {
                    this as ListPreference
                    // The value must match one of the ListPreference's entry values as a string
                    // for the list to show a selection.
                    value = penSettings.timeout.toString()
                    summary = String.format(getString(R.string.pen_timeout_template), penSettings.timeout.toString())
                    setOnPreferenceChangeListener { _, nval ->
                        lockUI()
                        // Entry values must parse as a Short, so "30" gives 30, and a non-numeric
                        // entry throws here.
                        val timeoutvalue = (nval as String).toShort()
                        binder.setPenInactivityShutdown( timeoutvalue )
                        summary = String.format(getString(R.string.pen_timeout_template), timeoutvalue.toString())
                        binder.getPenStatus()
                        // Returning false stops the ListPreference from storing nval; the
                        // displayed value only changes when the next status message sets it above.
                        false
                    }

                }
            })

            // PEN_DISCONNECTED closes this screen.
            penEvents.add(binder.penMessageEvents[ PenMsgType.PEN_DISCONNECTED ].
                    observeOn( AndroidSchedulers.mainThread() ).subscribe { _ ->
                finish()
            })

            // This first request fills the preferences through the PEN_STATUS handler above.
            binder.getPenStatus()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_smartpen_settings)
        _prefFragment = SmartpenPreferenceFragment()
        supportFragmentManager
                .beginTransaction()
                .replace( R.id.settingsSpace, _prefFragment )
                .commit()

        // BIND_AUTO_CREATE starts PenService if it is not already running; the fragment's
        // preferences are filled only once the connection is reported.
        bindService(Intent(this, PenService::class.java), penSettingsConnector, Context.BIND_AUTO_CREATE )
    }

    override fun onDestroy() {
        super.onDestroy()
        // onCreate always binds, so the binding is released even if no connection was reported
        // or the service disconnected.
        unbindService( penSettingsConnector )
        // After dispose, any later add to penEvents is disposed at once rather than kept.
        penEvents.dispose()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate( R.menu.disconnect_smartpen_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if ( item.itemId == R.id.unpair_smartpen ) {
            // Clearing the stored address unpairs the pen; every menu item, not only this one,
            // reports as handled.
            KDISharedPrefs(this).penMacAddress = ""
            finish()
        }

        return true
    }

    /**
     * Every setting change calls this, and only a PEN_STATUS reply with no settings still being
     * applied reverses it through unlockUI.
     */
    internal fun lockUI() {
        val spinner = findViewById<ProgressBar>(R.id.penSettingsSpinner)
        spinner.visibility = View.VISIBLE

        // disable touches
        window.setFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE )
    }

    /**
     * Undoes both parts of lockUI, clearing the touch flag and hiding the spinner.
     */
    internal fun unlockUI() {
        window.clearFlags( WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE )
        val spinner = findViewById<ProgressBar>(R.id.penSettingsSpinner)
        spinner.visibility = View.INVISIBLE
    }

}
