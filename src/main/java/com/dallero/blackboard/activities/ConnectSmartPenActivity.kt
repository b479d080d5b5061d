/*
 * Walks the user through connecting a smart pen as a fixed chain of steps: location permission,
 * Bluetooth on, pairing instructions, discovery and bonding, then binding a pen service. Each step
 * is a CompletableSubject, and the subscriber on its completion in init starts the next step's
 * method. Steps therefore advance only when a check, button, permission result, Bluetooth
 * broadcast or pen service event calls onComplete. A completed subject ignores further onComplete
 * calls, so each step advances at most once per activity instance, even when receivers or retry
 * buttons fire repeatedly. Step headers and contents in the layout are driven through PairingSteps
 * and StepStatus, and a connected pen hands over to SmartpenSettings.
 */
package com.dallero.blackboard.activities

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothDevice.BOND_BONDED
import android.bluetooth.BluetoothDevice.BOND_BONDING
import android.bluetooth.BluetoothDevice.BOND_NONE
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.dallero.blackboard.R
import com.dallero.blackboard.services.PenService
import com.dallero.blackboard.sync.neosmartpen.PenConnectionService
import com.dallero.blackboard.sync.util.TAG
import com.dallero.blackboard.utilities.KDISharedPrefs
import com.dallero.blackboard.utilities.PenRequirements
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.CompletableSubject
import java.util.concurrent.TimeUnit
import kr.neolab.sdk.pen.penmsg.PenMsgType

class ConnectSmartPenActivity : AppCompatActivity() {
    /**
     * Each subject completes once, and its subscriber in init runs the following step. This class
     * never calls onError on any of them, so the error handlers only log and finish.
     */
    private val _startProcess = CompletableSubject.create()                  // On Start
    private val _tryGetLocationPermission = CompletableSubject.create()         // ACCESS_FINE_LOCATION
    private val _tryTurnBtOn = CompletableSubject.create()                   // Turn on Bluetooth
    private val _pairingInstructions = CompletableSubject.create()              // Put pen in pairing mode
    private val _tryBondPen = CompletableSubject.create()                       // Discover & Bond pen
    val _tryConnectPen = CompletableSubject.create()                         // Bind PenService

    /**
     * Subscriptions are made at construction, before onCreate, so the chain is wired before
     * onResume fires _startProcess. Each onComplete runs its subscriber synchronously on the
     * caller's thread, except for _tryConnectPen.
     */
    init {
        _startProcess.subscribe(
            { startGetLocationPermission() },
            { Log.e(TAG(_tryGetLocationPermission), "Error during: GetLocationPermission - ${it.message}")
              finish()
            })
        _tryGetLocationPermission.subscribe(
            { startTurnBtOn() },
            { Log.e(TAG(_tryTurnBtOn), "Error during: TurnBtOn - ${it.message}")
              finish()
            })
        _tryTurnBtOn.subscribe(
            { startPairingInstructions() },
            { Log.e(TAG(_pairingInstructions), "Error during: BondPen - ${it.message}")
              finish()
            })
        _pairingInstructions.subscribe(
            { startBondPen() },
            { Log.e(TAG(_tryBondPen), "Error during: PairingInstructions - ${it.message}")
              finish()
            })
        _tryBondPen.subscribe(
            { startConnectPen() },
            { Log.e(TAG(_tryConnectPen), "Error during: BondPen - ${it.message}")
              finish()
            })
        // delay moves the signal off the main thread by 500 ms, so observeOn brings it back before
        // any view is touched. onPenConnected finishes the activity, and done(Info) still marks
        // the Info header as completed afterwards.
        _tryConnectPen.delay(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(
            {
                onPenConnected()
                done(PairingSteps.Info)
            },
            { Log.e(TAG(this), "Error during: ConnectPen - ${it.message}")
              finish()
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connect_smart_pen)

        // Sets every step's header title and hides all step contents; startStep later reveals only
        // the active one.
        initSteps(PairingSteps.values())

        findViewById<Button>(R.id.allow_location_btn).setOnClickListener { reqLocationPermission() }
        findViewById<Button>(R.id.enable_bluetooth_btn).setOnClickListener { onUserEnabledBt() }
        // Continuing from the instructions advances the chain to startBondPen.
        findViewById<Button>(R.id.instructions_continue_btn).setOnClickListener { _pairingInstructions.onComplete() }
        findViewById<Button>(R.id.cancel_pairing_btn).setOnClickListener { finish() }
        // A failed connection leaves _tryConnectPen uncompleted, so a later success from this
        // retry still reaches its subscriber.
        findViewById<Button>(R.id.retry_pen_connect).setOnClickListener {
            inProgress(PairingSteps.Connecting)
            connectToPen()
        }

        val extraInfo = findViewById<TextView>(R.id.location_extended_info)
        extraInfo.movementMethod = LinkMovementMethod.getInstance()

        // Each tap shows the flipper's next child; showNext wraps around after the last one.
        findViewById<ViewFlipper>(R.id.location_more_info).setOnClickListener {
            findViewById<ViewFlipper>(R.id.location_more_info).showNext()
        }
        // Calls startBondPen directly, because _pairingInstructions has already completed and
        // cannot fire its subscriber again.
        findViewById<Button>(R.id.retry_pen_pair).setOnClickListener { startBondPen() }

        // foundDeviceReceiver handles discovery results, bond changes and the end of discovery;
        // bluetoothStateReceiver handles the adapter turning on or off.
        val intentFilter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        val btIntentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Registered once, before the chain starts in onResume, so that Bluetooth state, discovery
        // and bond broadcasts raised by the steps are not missed, also while a system dialog
        // pauses this screen. onDestroy unregisters them.
        registerReceiver(foundDeviceReceiver, intentFilter)
        registerReceiver(bluetoothStateReceiver, btIntentFilter)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.disconnect_smartpen_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.unpair_smartpen -> {
                // Only the address stored by the app is cleared; the system Bluetooth bond is left
                // in place. Every menu item returns true, marking it as handled.
                KDISharedPrefs(this).penMacAddress = ""
                finish()
            }
        }
        return true
    }

    override fun onResume() {
        super.onResume()

        // Shows whatever address is stored, so a pen bonded earlier is visible before the chain
        // reaches it.
        updatePenMac(KDISharedPrefs(this).penMacAddress)

        // Only the first resume starts the chain. On later resumes, such as returning from the
        // permission dialog, the subject is already complete, so this call does nothing and no
        // step restarts.
        _startProcess.onComplete()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(foundDeviceReceiver)
        unregisterReceiver(bluetoothStateReceiver)
        // Discovery belongs to the adapter, not this activity, so a search begun by startBondPen
        // would otherwise go on after the screen closes.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery()
        // unbindService() is only called once connectToPen() has bound; a disconnect keeps the
        // binding, so the flag stays set.
        if (penServiceBound)
            unbindService(penConnection)
        // Dropping the service event subscriptions keeps finish or fail from running on a
        // destroyed activity.
        penEvents.dispose()
    }

    
    private fun startGetLocationPermission() {
        Log.v(TAG(this), "Start: GetLocationPermission")
        startStep(PairingSteps.LocationPermission)
        // If location is not yet allowed, nothing advances here; the step waits for
        // allow_location_btn.
        checkLocationPermission()
    }
    
    private fun checkLocationPermission() {
        if (PenRequirements(this).locationAllowed())
            this._tryGetLocationPermission.onComplete()
    }
    
    private fun reqLocationPermission() {
        inProgress(PairingSteps.LocationPermission)
        // The answer comes back in onRequestPermissionsResult under this request code.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION_PERMISSION)
    }
    
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_LOCATION_PERMISSION -> {
                // An empty result array, as on a cancelled request, counts as a denial. On denial
                // the step's content stays visible, so the button can ask again.
                if (grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    _tryGetLocationPermission.onComplete()
                } else
                    fail(PairingSteps.LocationPermission)
            }
        }
    }
    
    private fun startTurnBtOn() {
        Log.v(TAG(this), "Start: TurnBtOn")
        // Location is marked done here rather than when it is granted, because this method only
        // runs once that subject has completed.
        completeStep(PairingSteps.LocationPermission)
        startStep(PairingSteps.EnableBluetooth)
        // If Bluetooth is off, the step waits until the button or the state receiver completes it.
        checkBtOn()
    }

    fun onUserEnabledBt() {
        inProgress(PairingSteps.EnableBluetooth)
        // enable() returns before the adapter is on; STATE_ON later reaches
        // bluetoothStateReceiver, which completes the step.
        BluetoothAdapter.getDefaultAdapter().enable()
    }

    private fun checkBtOn() {
        if (PenRequirements(this).bluetoothOn())
            this._tryTurnBtOn.onComplete()
    }
    
    private fun startPairingInstructions() {
        Log.v(TAG(this), "Start: PairingInstructions")
        completeStep(PairingSteps.EnableBluetooth)
        val penRequirements = PenRequirements(this)
        // A pen that is already paired skips the instructions. The Instructions step is then never
        // shown, and completeStep in startBondPen only marks it done.
        if (penRequirements.isPenPaired()) {
            _pairingInstructions.onComplete()
        } else
            startStep(PairingSteps.Instructions)
    }
    
    private fun startBondPen() {
        Log.v(TAG(this), "Start: BondPen")
        // This method is also reached from retry_pen_pair, so it runs again after a failed search
        // or bond.
        completeStep(PairingSteps.Instructions)
        val penRequirements = PenRequirements(this)
        // A paired pen goes straight to connecting, without a discovery.
        if (penRequirements.isPenPaired()) {
            _tryBondPen.onComplete()
        } else {
            startStep(PairingSteps.Pairing)
            inProgress(PairingSteps.Pairing)
            searchingPen = true
            // Results arrive asynchronously through foundDeviceReceiver as ACTION_FOUND
            // broadcasts, and ACTION_DISCOVERY_FINISHED if the pen was not among them.
            BluetoothAdapter.getDefaultAdapter().startDiscovery()
        }
    }

    /**
     * Matching is by Bluetooth name only, and a device with no name never matches. The first
     * matching device ends the search.
     */
    private fun bindIfDeviceIsPen(device: BluetoothDevice) {
        if (device.name == getString(R.string.carboncopypen_bt_name)) {
            // Cleared before cancelDiscovery, so the ACTION_DISCOVERY_FINISHED that the cancel
            // raises is not read as a failed search.
            searchingPen = false
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery()
            when(device.bondState) {
                BOND_BONDED -> {
                    KDISharedPrefs(this).penMacAddress = device.address
                    updatePenMac(device.address)
                    _tryBondPen.onComplete()
                }
                // Bonding is already under way, and its outcome arrives as
                // ACTION_BOND_STATE_CHANGED.
                BOND_BONDING -> {}
                BOND_NONE -> {
                    // createBond starts pairing asynchronously. On success, the bond-state branch
                    // of foundDeviceReceiver stores the address and completes the step.
                    device.createBond()
                }
            }
        }
    }
    
    private fun startConnectPen() {
        Log.v(TAG(this), "Start: ConnectPen")
        completeStep(PairingSteps.Pairing)
        startStep(PairingSteps.Connecting)
        inProgress(PairingSteps.Connecting)
        connectToPen()
    }

    private fun connectToPen() {
        // A pen already reported as connected skips the service and goes straight to the settings
        // screen, bypassing _tryConnectPen and its delay.
        if (PenRequirements(this).isPenConnected()) {
            onPenConnected()
            return
        }
        val penIntent = Intent(this, PenService::class.java)
        // The service is both started, with the connect command, and bound. Starting keeps it
        // running apart from this activity, while the binding delivers pen events here.
        penIntent.putExtra(PenService.PEN_COMMAND, PenService.CONNECT_PEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(penIntent)
        else startService(penIntent)
        bindService(penIntent, penConnection, Context.BIND_AUTO_CREATE)
        // Set at bind time rather than on connection, so onDestroy unbinds even if
        // onServiceConnected never ran.
        penServiceBound = true
    }

    private val bluetoothStateReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra yields ERROR, which matches neither case.
                    when(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        BluetoothAdapter.STATE_ON -> {
                            // Also fires when Bluetooth is turned on elsewhere; once the subject
                            // has completed, repeats are ignored.
                            _tryTurnBtOn.onComplete()
                        }
                        BluetoothAdapter.STATE_OFF -> {
                            // Bluetooth turning off at any step ends the whole flow.
                            finish()
                            Toast.makeText(context, R.string.request_user_bt_on, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }

        }
    }

    private val foundDeviceReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // The non-null assertion expects every ACTION_FOUND broadcast to carry its
                    // device.
                    val foundDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)!!
                    bindIfDeviceIsPen(foundDevice)
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    // The bond states are read from the same extras that carry the device.
                    intent.extras?.let {
                        val bondedDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)!!
                        // Other devices bonding with the phone are not the pen.
                        if (bondedDevice.name != getString(R.string.carboncopypen_bt_name)) return
                        if (it.getInt(BluetoothDevice.EXTRA_BOND_STATE) == BOND_BONDED) {
                            val prefs = KDISharedPrefs(this@ConnectSmartPenActivity)
                            prefs.penMacAddress = bondedDevice.address
                            updatePenMac(bondedDevice.address)
                            _tryBondPen.onComplete()
                        } else if (it.getInt(BluetoothDevice.EXTRA_BOND_STATE) == BOND_NONE &&
                            it.getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE) == BOND_BONDING) {
                            // Bonding failed or was cancelled: retry_pen_pair searches again.
                            fail(PairingSteps.Pairing)
                        }
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // The search that startBondPen() began ended without the pen.
                    if (searchingPen) {
                        // Cleared so that a second finished broadcast cannot mark the step failed
                        // again.
                        searchingPen = false
                        fail(PairingSteps.Pairing)
                    }
                }
            }
        }
    }

    /**
     * Public, and read by onDestroy to decide whether to unbind; once set, it stays true.
     */
    var penServiceBound = false
    // Set while a discovery started for the pen has not seen it yet
    private var searchingPen = false
    // The subscriptions on the service's events, dropped on a new connection and at destroy
    private val penEvents = CompositeDisposable()

    /**
     * Receives the pen service binder and turns its per-message-type event streams into step
     * updates.
     */
    private val penConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            Log.v(TAG(this), "Pen Service Disconnected")
        }
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            Log.v(TAG(this), "Pen Service Connected!")
            penServiceBound = true
            // Clearing first keeps a rebind from leaving two sets of handlers on the same events.
            penEvents.clear()
            val penBinder = service as PenConnectionService.PenBinder
            // PEN_AUTHORIZED and PEN_USING_NOTE_SET_RESULT both complete the connect step; whichever
            // arrives second is ignored by the completed subject.
            penEvents.add(penBinder.penMessageEvents[PenMsgType.PEN_AUTHORIZED].observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    _tryConnectPen.onComplete()
                })
            penEvents.add(penBinder.penMessageEvents[PenMsgType.PEN_USING_NOTE_SET_RESULT].observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    _tryConnectPen.onComplete()
                })
            penEvents.add(penBinder.penMessageEvents[PenMsgType.PEN_DISCONNECTED].observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // A pen that disconnects at any time, even after the connect step is done,
                    // closes this screen.
                    finish()
                })
            penEvents.add(penBinder.penMessageEvents[PenMsgType.PEN_CONNECTION_FAILURE].observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The Connecting content stays visible, so retry_pen_connect can try again.
                    fail(PairingSteps.Connecting)
                })
            penEvents.add(penBinder.penMessageEvents[PenMsgType.PEN_CONNECTION_FAILURE_BTDUPLICATE].observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    fail(PairingSteps.Connecting)
                })
        }
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult; any other request code is ignored there.
         */
        private const val REQUEST_LOCATION_PERMISSION = 654
    }

    /**
     * Each constant is a row of visibilities for the five header icons set in changeProgress.
     * Exactly one value per row is VISIBLE and the rest are INVISIBLE, so a header always shows a
     * single state icon. Failed, for example, shows only failed_image.
     */
    @Suppress("unused")
    enum class StepStatus(val pending: Int,
                          val inProgress: Int,
                          val completed: Int,
                          val failed: Int,
                          val current: Int) {
        Pending(VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE),
        InProgress(INVISIBLE, VISIBLE, INVISIBLE, INVISIBLE, INVISIBLE),
        Completed(INVISIBLE, INVISIBLE, VISIBLE, INVISIBLE, INVISIBLE),
        Failed(INVISIBLE, INVISIBLE, INVISIBLE, VISIBLE, INVISIBLE),
        Current(INVISIBLE, INVISIBLE, INVISIBLE, INVISIBLE, VISIBLE)
    }

    @Suppress("unused")
    enum class PairingSteps(val title: Int, val headerId: Int, val contentId: Int) {
        LocationPermission(R.string.location_permission_title, R.id.loc_header, R.id.loc_content),
        EnableBluetooth(R.string.enable_bluetooth_title, R.id.bt_on_header, R.id.bt_on_content),
        Instructions(R.string.pen_into_pairing_mode_title, R.id.instruct_header, R.id.instruct_content),
        Pairing(R.string.pair_pen_title, R.id.pair_header, R.id.pair_content),
        Connecting(R.string.connect_pen_title, R.id.pen_connect_header, R.id.pen_connect_content),
        Info(R.string.pen_info_title, R.id.pen_info_header, R.id.pen_info_content)
    }

    private fun pending(step: PairingSteps) { changeProgress(step, StepStatus.Pending) }
    private fun inProgress(step: PairingSteps) { changeProgress(step, StepStatus.InProgress) }
    private fun done(step: PairingSteps) { changeProgress(step, StepStatus.Completed) }
    fun fail(step: PairingSteps) { changeProgress(step, StepStatus.Failed) }
    private fun current(step: PairingSteps) { changeProgress(step, StepStatus.Current) }

    /**
     * Lookups of task_name are scoped to each header, so the shared id resolves to that step's own
     * title view.
     */
    private fun initSteps(steps: Array<PairingSteps>) {
        for (step in steps) {
            val stepHeader = findViewById<View>(step.headerId)
            val taskTitle = stepHeader.findViewById<TextView>(R.id.task_name)
            taskTitle.text = getString(step.title)
            val stepContent = findViewById<View>(step.contentId)
            stepContent.visibility = View.GONE
        }
    }

    /**
     * Marks the header as current and reveals its content. Callers that want a progress indicator
     * call inProgress afterwards, which replaces the current icon.
     */
    private fun startStep(step: PairingSteps) {
        current(step)
        val content = findViewById<View>(step.contentId)
        content.visibility = View.VISIBLE
    }

    private fun completeStep(step: PairingSteps) {
        done(step)
        val content = findViewById<View>(step.contentId)
        content.visibility = View.GONE
    }

    /**
     * All five icons are set on every call, so the previous state's icon is hidden without keeping
     * track of it.
     */
    private fun changeProgress(step: PairingSteps, status: StepStatus) {
        val stepHeader = findViewById<View>(step.headerId)
        stepHeader.findViewById<View>(R.id.pending_image).visibility = status.pending
        stepHeader.findViewById<View>(R.id.failed_image).visibility = status.failed
        stepHeader.findViewById<View>(R.id.complete_image).visibility = status.completed
        stepHeader.findViewById<View>(R.id.in_progress).visibility = status.inProgress
        stepHeader.findViewById<View>(R.id.current_step_image).visibility = status.current
    }

    /**
     * Reached from the delayed _tryConnectPen subscriber, or directly from connectToPen when the
     * pen is already connected. Either way it opens SmartpenSettings and finishes this activity.
     */
    private fun onPenConnected() {
        Log.v(TAG(this), "Start: PenConnected")
        completeStep(PairingSteps.Connecting)
        startStep(PairingSteps.Info)
        inProgress(PairingSteps.Info)
        // Reads the stored address, because neither connect path passes one in.
        updatePenMac(KDISharedPrefs(this@ConnectSmartPenActivity).penMacAddress)
        startActivity(Intent(this, SmartpenSettings::class.java))
        finish()
    }

    private fun updatePenMac(penMac: String) {
        // Called with either the stored address or the address of a device that has just bonded.
        findViewById<TextView>(R.id.penMacDisplay).text = penMac
    }
}
