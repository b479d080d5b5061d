/*
 * Runs a foreground Android service that connects the Neosmartpen SDK controller to the app. In
 * onCreate the SDK is told to send its messages to messageEvents and its live dots to
 * _liveDotStream. The init block subscribes one handler per message or dot type, and together
 * these drive the connection, passcode authorisation, offline download and battery polling. Live
 * dots go to a LiveDotProcessor and offline strokes go to an OfflineDotProcessor, each backed by
 * its own SQLite driver. Offline notes are fetched one at a time through pendingOfflinePages.
 * Subclasses supply the notification, passcode storage and the passcode prompt, and clients bind
 * to get a PenBinder.
 */
package com.dallero.blackboard.sync.neosmartpen

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.dallero.blackboard.R
import com.dallero.blackboard.sync.db.StrokeCache
import com.dallero.blackboard.sync.util.TAG
import com.squareup.sqldelight.android.AndroidSqliteDriver
import com.squareup.sqldelight.db.SqlDriver

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.TimeUnit

import kr.neolab.sdk.ink.structure.Dot
import kr.neolab.sdk.ink.structure.DotType
import kr.neolab.sdk.ink.structure.Stroke
import kr.neolab.sdk.pen.IPenCtrl
import kr.neolab.sdk.pen.PenCtrl
import kr.neolab.sdk.pen.penmsg.IOfflineDataListener
import kr.neolab.sdk.pen.penmsg.PenMsgType

import org.json.JSONArray
import org.json.JSONObject

abstract class PenConnectionService : Service(), IDocSaver {
    companion object {
        /**
         * The same id is used by startForeground and updateNotification, so an update replaces the
         * foreground notification instead of adding a second one.
         */
        private const val PEN_NOTIFICATION_ID = 656
        /**
         * Minutes between the reqPenStatus calls made by startBatteryUpdateLoop.
         */
        private const val PEN_BATTERY_UPDATE_TIME_MIN : Long = 5
        /**
         * Lives in the companion, so one flag is shared by every instance in the process and can
         * be read through isPenConnected without binding.
         */
        private var penConnected: Boolean = false

        val isPenConnected: Boolean
            get() = penConnected

        protected fun setPenConnected(connected: Boolean) {
            penConnected = connected
        }
    }

    /**
     * Reads the three ids from one entry of the OFFLINE_DATA_NOTE_LIST array; a missing key makes
     * JSONObject.get throw, and a non-Int value fails the cast.
     */
    class OfflineNote(offlineNote: JSONObject) {
        val ownerId = offlineNote["owner_id"] as Int
        val sectionId = offlineNote["section_id"] as Int
        val noteId = offlineNote["note_id"] as Int
    }

    /**
     * Returned by onBind; its setters only forward requests to the pen controller, and any reply
     * from the pen comes back through penMessageEvents.
     */
    inner class PenBinder: Binder() {
        /**
         * Evaluated when the binder is built, which forces the lazy _liveProcessor and so needs
         * liveDriver to be assigned already.
         */
        val csvDots: Observable<Dot> = _liveProcessor.onDotData

        val penMessageEvents: PenMessageObservable
            get() = messageEvents

        val liveDots: DotObservable
            get() = _liveDotStream

        fun setAutoPowerOn(autoPowerOn: Boolean) {
            _penController.reqSetupAutoPowerOnOff(autoPowerOn)
        }

        fun setPenInactivityShutdown(minutes: Short) {
            _penController.reqSetupAutoShutdownTime(minutes)
        }

        fun setAllowBeep(enabled: Boolean) {
            _penController.reqSetupPenBeepOnOff(enabled)
        }

        fun setPowerOnPenCap(enabled: Boolean) {
            _penController.reqSetupPenCapOff(enabled)
        }

        fun setAllowOfflineSave(enabled: Boolean) {
            _penController.setAllowOfflineData(enabled)
        }

        fun setPasscode(newPasscode: String) {
            // The stored passcode is sent as the old password, so this only works if
            // getPenPasscode matches what the pen currently holds.
            val existingPasscode = getPenPasscode()
            _penController.reqSetupPassword(existingPasscode, newPasscode)
        }

        fun getPenStatus() {
            // The reply arrives as a PEN_STATUS message, which also feeds batteryPercentUpdate.
            _penController.reqPenStatus()
        }

        val penFirmwareVersion: String
            get() = _firmwareVersion
    }

    private lateinit var _penController: IPenCtrl
    private lateinit var _notificationManager: NotificationManager
    
    /**
     * Makes the first PASSWORD_REQUEST use the stored passcode and every later one prompt the
     * user; it is reset once the pen authorises.
     */
    private var triedSavedPasscode: Boolean = false
    /**
     * Controls whether the connection-attempt and connection-failure toasts are shown; set by
     * connect.
     */
    protected var userInitiatedConnection: Boolean = false
    private var _firmwareVersion = ""

    protected val messageEvents: PenMessageObservable = PenMessageObservable()
    private val _liveDotStream: DotObservable = DotObservable()

    /**
     * Lazy because offlineDriver is only assigned in onCreate; touching this before onCreate would
     * hit an uninitialised lateinit.
     */
    private val _offlineProcessor : OfflineDotProcessor by lazy {
        OfflineDotProcessor(offlineDriver, StrokeRecorder(this))
    }
    private val _liveProcessor : LiveDotProcessor by lazy {
        LiveDotProcessor(liveDriver, StrokeRecorder(this))
    }

    /**
     * Notes from the pen's offline list that have not yet been requested; the head is polled each
     * time a new download starts.
     */
    val pendingOfflinePages: Queue<OfflineNote> = LinkedList()

    lateinit var offlineDriver: SqlDriver

    lateinit var liveDriver: SqlDriver

    // region Neosmartpen Events
    private val offlineDataList: Disposable

    private val onTryStartConnection: Disposable

    private val onPenConnected: Disposable

    // Upon password request, try using the pen's saved passcode. If that fails, then prompt the
    // user for their passcode
    private val onPasscodeReq: Disposable

    // Once authorized, request the note data and the offline data list, start the battery
    // updates and remember the passcode
    private val authorized: Disposable

    // When the pen sends the firmware version, remember it
    private val onFirmwareVersion: Disposable

    private val onPenConnectFailDuplicate: Disposable

    private val onPenConnectFail: Disposable

    private val onPenDisconnect: Disposable

    // Battery percentage from the pen status messages, delivered on the main thread
    protected var batteryPercentUpdate: Observable<Int> = messageEvents[PenMsgType.PEN_STATUS]
            .map { it.contentByJSONObject.getInt("battery") }.observeOn(AndroidSchedulers.mainThread())

    /**
     * Gives the updater a value before any loop has started, so stopBatteryUpdateLoop can be
     * called at any time.
     */
    private var _batteryUpdater = Observable.just(1).subscribe()

    // Live drawing event
    private val penDown: Disposable

    private val penMove: Disposable

    private val penUp: Disposable

    // Offline drawing events
    private val offlineDataFailed: Disposable

    private val offlineDataStatus: Disposable

    private val offlinePageSuccess: Disposable
    // endregion

    protected abstract fun clearNotifications(onlyUnlock: Boolean = false)
    protected abstract fun promptPasscode()
    protected abstract fun getNotification(): Notification
    protected abstract fun getPenPasscode(): String
    protected abstract fun savePin(pin: String)

    /**
     * The subscriptions are made at construction, but no events arrive until onCreate registers
     * messageEvents and _liveDotStream with the controller.
     */
    init {
        // Live drawing events
        penDown = _liveDotStream[DotType.PEN_ACTION_DOWN]
                .subscribe { _liveProcessor.bufferDot(it) }
        penMove = _liveDotStream[DotType.PEN_ACTION_MOVE]
                .subscribe { _liveProcessor.bufferDot(it) }
        // Down, move and up dots all go to the same bufferDot call, so any handling by dot type is
        // left to LiveDotProcessor.
        penUp  = _liveDotStream[DotType.PEN_ACTION_UP]
            .subscribe { _liveProcessor.bufferDot(it) }

        offlineDataList = messageEvents[PenMsgType.OFFLINE_DATA_NOTE_LIST].subscribe {
            val jsonArray = JSONArray(it.content)

            // With an empty list, no listener is installed and no download starts, so the offline
            // processor is not completed from this path.
            if (jsonArray.length() > 0) {
                // The listener is installed before the first reqOfflineData so that the strokes of
                // the first note reach the processor.
                _penController.setOffLineDataListener(object : IOfflineDataListener {
                    override fun onReceiveOfflineStrokes(
                        sectionOwnerId: String?,
                        strokes: Array<Stroke>,
                        sectionId: Int,
                        ownerId: Int,
                        noteId: Int
                    ) {
                        _offlineProcessor.bufferStrokes(strokes)
                    }
                })

                Log.v(TAG(), "OFFLINE_DATA_NOTE_LIST: ${it.content}")

                (0 until jsonArray.length())
                    .map { n -> jsonArray[n] as JSONObject }
                    .map { offlineNote -> OfflineNote(offlineNote) }
                    .forEach { offlineNote -> pendingOfflinePages.offer(offlineNote) }

                // Example: a list of 3 notes queues 3 and polls 1 here, leaving 2;
                // offlinePageSuccess then requests each remaining note after a success, and after
                // the third success it finds the queue empty and completes the offline data.
                val firstOffline = pendingOfflinePages.poll()

                _penController.reqOfflineData(firstOffline.sectionId, firstOffline.ownerId, firstOffline.noteId)
            }
        }

        // At the start of each connection attempt, data left unsaved by the previous session is
        // flushed before new dots can arrive.
        onTryStartConnection = messageEvents[PenMsgType.PEN_CONNECTION_TRY].subscribe {
            if (userInitiatedConnection) {
                Toast.makeText(this, getString(R.string.pen_event_start_connect), Toast.LENGTH_SHORT).show()
            }

            if (_offlineProcessor.hasUnsavedOfflineData()) {
                _offlineProcessor.completeOfflineData()
            }

            if (_liveProcessor.hasUnsavedLiveData()) {
                _liveProcessor.savePreviousLiveData()
            }
        }

        onPenConnected = messageEvents[PenMsgType.PEN_CONNECTION_SUCCESS].subscribe {
            Toast.makeText(this, getString(R.string.pen_event_connect), Toast.LENGTH_SHORT).show()
            setPenConnected(true)
        }

        // Upon password request, try using the pen's saved passcode. If that fails, then prompt the
        // user for their passcode
        onPasscodeReq = messageEvents[PenMsgType.PASSWORD_REQUEST]
            .delay(1, TimeUnit.SECONDS)
            .subscribe {
                if (!triedSavedPasscode) {
                    triedSavedPasscode = true
                    _penController.inputPassword(getPenPasscode())
                } else {
                    promptPasscode()
                }
        }

        // Once authorized, request the note data and the offline data list, start the battery
        // updates and remember the passcode
        authorized = messageEvents[PenMsgType.PEN_AUTHORIZED].subscribe {
            // These requests are sent only after authorisation, because the pen does not answer
            // them before the passcode is accepted.
            _penController.reqAddUsingNoteAll()
            _penController.reqOfflineDataList()

            startBatteryUpdateLoop()
            // Stores the passcode the pen has just accepted, so the next connection's first
            // attempt with the saved passcode uses it.
            savePin(it.contentByJSONObject["pen_password"] as String)

            _penController.setAllowOfflineData(true)

            // since we've been granted access, reset the triedSavedPasscode attribute to false
            clearNotifications(true)
            triedSavedPasscode = false
        }

        // When the pen sends the firmware version, remember it
        onFirmwareVersion = messageEvents[PenMsgType.PEN_FW_VERSION].subscribe {
            // This is the value PenBinder.penFirmwareVersion returns.
            _firmwareVersion = it.contentByJSONObject.getString("pen_fw_version")
        }

        // A duplicate Bluetooth connection tears down the service like a disconnect, but without
        // any toast.
        onPenConnectFailDuplicate = messageEvents[PenMsgType.PEN_CONNECTION_FAILURE_BTDUPLICATE]
            .subscribe {
                onPenDisconnect()
            }

        onPenConnectFail = messageEvents[PenMsgType.PEN_CONNECTION_FAILURE].subscribe {
            if (userInitiatedConnection) {
                Toast.makeText(this, getString(R.string.pen_event_connect_fail), Toast.LENGTH_SHORT).show()
            }

            onPenDisconnect()
        }

        // Unlike the authorised handler, this calls clearNotifications with onlyUnlock left at
        // false.
        onPenDisconnect = messageEvents[PenMsgType.PEN_DISCONNECTED].subscribe {
            Toast.makeText(this, getString(R.string.pen_event_disconnect), Toast.LENGTH_SHORT).show()

            onPenDisconnect()
            clearNotifications()
        }

        // Offline drawing events
        offlineDataFailed = messageEvents[PenMsgType.OFFLINE_DATA_SEND_FAILURE].subscribe {
            Log.v(TAG(), it.content)
        }

        offlineDataStatus = messageEvents[PenMsgType.OFFLINE_DATA_SEND_STATUS].subscribe {
            Log.v(TAG(), it.content)
        }

        offlinePageSuccess = messageEvents[PenMsgType.OFFLINE_DATA_SEND_SUCCESS].subscribe {
            // Each success either requests the next queued note or, once the queue is empty,
            // finishes the whole offline batch.
            if (pendingOfflinePages.any()) {
                val nextOfflineNote = pendingOfflinePages.poll()
                _penController.reqOfflineData(nextOfflineNote.sectionId, nextOfflineNote.ownerId, nextOfflineNote.noteId)
            } else {
                _offlineProcessor.completeOfflineData()
            }
        }
    }

    /**
     * The order matters: the service goes to the foreground first, the drivers are assigned before
     * any processor is touched, and the controller listeners are registered last so events only
     * reach fully set-up state.
     */
    override fun onCreate() {
        super.onCreate()

        startForeground(PEN_NOTIFICATION_ID, getNotification())

        // Both databases use the same schema but are separate files, so offline and live strokes
        // are cached apart.
        offlineDriver = AndroidSqliteDriver(StrokeCache.Companion.Schema, this, "OfflineCache.db")
        liveDriver = AndroidSqliteDriver(StrokeCache.Companion.Schema, this, "LiveCache.db")

        setPenConnected(false)

        // The controller is a process-wide singleton; this service registers itself as its message
        // and dot listener.
        _penController = PenCtrl.getInstance()
        _penController.setListener(messageEvents)
        _penController.setDotListener(_liveDotStream)

        _notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun onDestroy() {
        setPenConnected(false)
        // A dead service neither asks the pen for its status nor handles its events.
        stopBatteryUpdateLoop()
        // Disposes all fifteen handler subscriptions made in init, so events the controller still
        // delivers to messageEvents or _liveDotStream reach no handler.
        listOf(penDown, penMove, penUp, offlineDataList, onTryStartConnection, onPenConnected, onPasscodeReq,
            authorized, onFirmwareVersion, onPenConnectFailDuplicate, onPenConnectFail, onPenDisconnect,
            offlineDataFailed, offlineDataStatus, offlinePageSuccess).forEach { it.dispose() }
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder {
        // Each bind creates a new binder, and all of them read the same service state.
        return PenBinder()
    }

    /**
     * Lets subclasses repost a modified notification under the foreground id.
     */
    fun NotificationCompat.Builder.updateNotification() {
        _notificationManager.notify(PEN_NOTIFICATION_ID, build())
    }

    /**
     * Shared by the disconnect and both connection-failure handlers: it saves the current live
     * page, leaves the foreground, asks the service to stop and ends battery polling.
     */
    protected fun onPenDisconnect() {
        setPenConnected(false)
        _liveProcessor.saveCurrentPage()
        stopForeground(true)
        stopSelf()

        stopBatteryUpdateLoop()
    }

    private fun startBatteryUpdateLoop() {
        // interval emits its first tick only after a full period, so the first status request
        // comes 5 minutes after authorisation, not immediately.
        _batteryUpdater = Observable.interval(PEN_BATTERY_UPDATE_TIME_MIN, TimeUnit.MINUTES)
                .subscribeOn(Schedulers.single())
                .doOnNext { _penController.reqPenStatus() }
                .subscribe()
    }

    private fun stopBatteryUpdateLoop() {
        // Guarded so a loop that is already stopped, or the placeholder subscription, is not
        // disposed twice.
        if(!_batteryUpdater.isDisposed) {
            _batteryUpdater.dispose()
        }
    }

    protected fun connect(macAddr: String, userInitiated: Boolean) {
        // Set before connecting so that the toasts for the resulting connection-attempt and
        // failure messages follow this call's setting.
        userInitiatedConnection = userInitiated
        _penController.connect(macAddr)
    }

    protected fun disconnect() {
        // Service teardown is done by the PEN_DISCONNECTED handler, if the pen reports the
        // disconnect, not by this call.
        _penController.disconnect()
    }
}
