package com.dallero.blackboard.activities

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.dallero.blackboard.R
import com.dallero.blackboard.services.PenService
import com.dallero.blackboard.sync.neosmartpen.PenConnectionService.PenBinder
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.utilities.KDISharedPrefs
import com.poovam.pinedittextfield.PinField
import com.poovam.pinedittextfield.SquarePinField

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.util.concurrent.TimeUnit

import kr.neolab.sdk.pen.PenCtrl
import kr.neolab.sdk.pen.penmsg.PenMsgType

/**
 * Activity shown for setting the pen's Passcode
 * Also presented for unlocking the pen if it is locked.
 */
class PasscodeActivity : AppCompatActivity() {
    enum class PasscodeOp(val opCode: Int) {
        Change(0),
        Unlock(1)
    }

    private var operation = PasscodeOp.Unlock

    var penService: PenBinder? = null
    // The subscriptions on the service's events, dropped on a new connection and at destroy
    private val penEvents = CompositeDisposable()
    // The passcode last sent to the pen, stored once the pen accepts it
    private var newPasscode = ""
    private val penConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            // While this is null, passcode entries in Change mode send nothing to the service
            // because of the safe call.
            penService = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            penEvents.clear()
            // If the binder is not a PenBinder, no events are observed.
            with(service as? PenBinder) {
                if (this != null) {
                    //get our binder to chat with the pen
                    penService = this

                    //events to handle
                    penEvents.add(this.penMessageEvents[PenMsgType.PEN_DISCONNECTED]
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                //close this activity
                                finish()
                            })

                    //passcode set or pen unlocked
                    penEvents.add(this.penMessageEvents[PenMsgType.PEN_AUTHORIZED]
                            .mergeWith(
                                    this.penMessageEvents[PenMsgType.PASSWORD_SETUP_SUCCESS])
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnNext{
                                //show success icon for passcode set or unlock
                                changeProgress(completed = true)
                                //the pen took the new passcode: remember it for the next connection
                                if (it.penMsgType == PenMsgType.PASSWORD_SETUP_SUCCESS) KDISharedPrefs(this@PasscodeActivity).penPasscode = newPasscode

                                //hide error text and icon
                                findViewById<TextView>(R.id.pin_error).visibility = View.INVISIBLE
                                findViewById<ImageButton>(R.id.factory_reset_info).visibility = View.INVISIBLE
                            }
                            .delay(500, TimeUnit.MILLISECONDS)
                            .subscribe {
                                //close after the success icon has been shown briefly
                                finish()
                            })

                    penEvents.add(this.penMessageEvents[PenMsgType.PASSWORD_SETUP_FAILURE]
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                //updating the passcode failed
                                changeProgress(failed = true)
                                onPinError(getString(R.string.set_password_failed))
                            })

                    //unlocking the pen resulted in an error
                    penEvents.add(this.penMessageEvents[PenMsgType.PASSWORD_REQUEST]
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { msg ->
                                changeProgress(failed = true)

                                //show attempts remaining before the pen will reset to factory settings
                                with(msg.contentByJSONObject) {
                                    // Both JSON values must be boxed Ints or the cast throws. For
                                    // example, reset_count 10 and retry_count 3 show 7 attempts
                                    // left.
                                    val retriesLeft =
                                            this.get("reset_count") as Int - this.get("retry_count") as Int
                                    onPinError(String.format(getString(R.string.attempts_left_err), retriesLeft))

                                    //show the info button so someone can learn about resetting the pen to factory
                                    findViewById<ImageButton>(R.id.factory_reset_info).visibility = View.VISIBLE
                                }
                            })

                    //the passcode was rejected as 0000
                    penEvents.add(this.penMessageEvents[PenMsgType.PASSWORD_SETUP_ILLEGAL_NUMBER_0000]
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe{
                                changeProgress(failed = true)
                                onPinError(getString(R.string.passcode_0000_error))
                            })
                }
            }
        }
    }

    //high priority receiver for the unlock broadcast that clears its result code
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Setting the result code to 0 on the ordered broadcast is seen by every
            // lower-priority receiver that runs after this one.
            resultCode = 0
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //get state, either setting or unlocking
        setContentView(R.layout.activity_passcode)
        // With no PASSCODE_TYPE extra, or one that is not a PasscodeOp, this falls back to Change,
        // not to the field's initial Unlock.
        operation = with(intent.getSerializableExtra(ExtraKeyStrings.PASSCODE_TYPE) as? PasscodeOp){
            this ?: PasscodeOp.Change
        }
        // With no flags set, every status image is hidden.
        changeProgress()

        //set initial focus
        findViewById<SquarePinField>(R.id.pin_entry).requestFocus()

        findViewById<TextView>(R.id.pin_title).text = if(operation == PasscodeOp.Unlock)
            getString(R.string.unlock_pen_title) else getString(R.string.set_passcode_title)

        //start and bind to the pen service - perform the passcode set/unlock on this activity's behalf
        val serviceToStart = Intent(this, PenService::class.java)
        serviceToStart.putExtra(PenService.PEN_COMMAND, PenService.CONNECT_PEN)
        // From API 26, a service started while the app may be in the background must be started as
        // a foreground service, and it must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(serviceToStart)
        } else {
            startService(serviceToStart)
        }
        // The bind comes after the start, so the started service keeps running when this activity
        // unbinds.
        bindService(serviceToStart, penConnection, Context.BIND_AUTO_CREATE)

        //handle the event where the pin text change was completed
        findViewById<SquarePinField>(R.id.pin_entry).setOnTextCompleteListener(object:
                PinField.OnTextCompleteListener {
            override fun onTextComplete(enteredText: String): Boolean {
                // return false to keep the keyboard open else return true to close the keyboard
                changeProgress(inProgress = true)
                // operation is read when the entry completes, after onCreate has already set it.
                if (operation == PasscodeOp.Unlock) {
                    //cannot use the service when unlocking
                    PenCtrl.getInstance().inputPassword(enteredText)
                } else {
                    //update the pen password via the service; it is stored once the pen accepts it
                    penService?.setPasscode(enteredText)
                    newPasscode = enteredText
                }
                // Returning false keeps the keyboard open so a new code can be typed straight
                // after an error.
                return false
            }
        })

        findViewById<ImageButton>(R.id.factory_reset_info).setOnClickListener{
            AlertDialog.Builder(this)
                    .setTitle(getString(R.string.factory_reset_title))
                    .setMessage(getString(R.string.pen_factory_reset_desc))
                    .setPositiveButton(R.string.ok,null)
                    .show()
        }

        val filter = IntentFilter(PenService.UNLOCK_BROADCAST)
        // Priority 10 makes this receiver run before lower-priority receivers of the same ordered
        // broadcast.
        filter.priority = 10
        registerReceiver(receiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()

        // onCreate always binds, so the binding is released even if no connection arrived or the
        // service disconnected.
        unbindService(penConnection)
        penEvents.dispose()

        // The receiver is always registered in onCreate, so it is always unregistered here.
        unregisterReceiver(receiver)
    }

    /**
     * Update the UI to match the state of the passcode operation
     */
    private fun changeProgress(pending : Boolean = false,
                               inProgress : Boolean = false,
                               completed : Boolean = false,
                               failed : Boolean = false,
                               current : Boolean = false) {
        // Each flag controls its own view, so several images can show at once if more than one
        // flag is passed.
        with(findViewById<View>(R.id.pin_status)) {
            this.findViewById<View>(R.id.pending_image).visibility = if (pending) View.VISIBLE else View.INVISIBLE
            this.findViewById<View>(R.id.failed_image).visibility = if (failed) View.VISIBLE else View.INVISIBLE
            this.findViewById<View>(R.id.complete_image).visibility = if (completed) View.VISIBLE else View.INVISIBLE
            this.findViewById<View>(R.id.in_progress).visibility = if (inProgress) View.VISIBLE else View.INVISIBLE
            this.findViewById<View>(R.id.current_step_image).visibility = if (current) View.VISIBLE else View.INVISIBLE
        }
    }

    fun onPinError(errorMessage : String) {
        with(findViewById<TextView>(R.id.pin_error)){
            text = errorMessage
            visibility = View.VISIBLE
        }
        findViewById<SquarePinField>(R.id.pin_entry).requestFocus()
        // Clearing the field lets the next full entry fire onTextComplete again.
        findViewById<SquarePinField>(R.id.pin_entry).setText("")
    }

    /**
     * onCreate has already set operation by the time this runs, so the menu matches the mode.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        //When unlocking, allow the user to disconnect. Have a different ActionBar
        //for setting the pass code
        menuInflater.inflate(if(operation == PasscodeOp.Unlock)
            R.menu.passcode_unlock else R.menu.passcode_set, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.cancel_set -> {
                finish()
                true
            }
            R.id.disconnect_unlock -> {
                // Unlike cancel_set, this does not call finish itself.
                PenCtrl.getInstance().disconnect()
                true
            }
            else -> false
        }
    }
}
