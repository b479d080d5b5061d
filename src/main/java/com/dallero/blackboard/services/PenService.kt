/*
 * Runs the smart pen connection as a service, turning pen messages from the parent connection
 * service into notifications and saved documents. Field initializers subscribe to the message
 * streams at construction, and each handler updates one shared status notification builder or
 * posts a separate warning; onDestroy disposes of all of these subscriptions. onCreate must run
 * before any handler fires, since it builds the channels, the builder and the pending intents they
 * use. onStartCommand checks the pen requirements and then connects or disconnects. Each finished
 * page reaches onSaveDoc, which writes ink and bitmaps to files, records them as a document, and
 * may replace the previous save.
 */
package com.dallero.blackboard.services

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.dallero.blackboard.R
import com.dallero.blackboard.activities.ConnectSmartPenActivity
import com.dallero.blackboard.activities.PasscodeActivity
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIInkData
import com.dallero.blackboard.model.KDIPage
import com.dallero.blackboard.sync.inking.InkLoader
import com.dallero.blackboard.sync.neosmartpen.DocumentStatus
import com.dallero.blackboard.sync.neosmartpen.PenConnectionService
import com.dallero.blackboard.sync.neosmartpen.SaveDocument
import com.dallero.blackboard.sync.rendering.InkToBitmap
import com.dallero.blackboard.sync.rendering.LineWidthSettings
import com.dallero.blackboard.sync.util.TAG
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.utilities.KDISharedPrefs
import com.dallero.blackboard.utilities.LineWidthPrefs
import com.dallero.blackboard.utilities.PenRequirements
import com.dallero.blackboard.viewmodel.InkVM
import com.dallero.blackboard.viewmodel.KDIDocumentVM
import com.dallero.blackboard.viewmodel.KDIFolderVM

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.util.Date

import kr.neolab.sdk.pen.penmsg.PenMsgType

/**
 * Subclass hooks supply the passcode, the notification, the line widths and saving; the companion
 * streams report connection changes to the rest of the app.
 */
class PenService : PenConnectionService() {
    /**
     * Set in onCreate; every handler and clearNotifications post or cancel through it.
     */
    private lateinit var notificationManager: NotificationManager
    /**
     * The single status notification builder; handlers change its text and progress in place, then
     * call updateNotification to show the change.
     */
    private lateinit var penStatusBuilder:NotificationCompat.Builder

    /**
     * Id of the last document saved with status Saved, which the next save deletes; null when
     * there is nothing to replace.
     */
    private var lastSavedDoc:String? = null

    /**
     * Opens ConnectSmartPenActivity; used as the tap target of both the status and low battery
     * notifications.
     */
    private lateinit var openPenSettings: PendingIntent

    //Status updates for the persistent notification, keyed by pen message type
    private val statusConnecting: Disposable = messageEvents[PenMsgType.PEN_CONNECTION_TRY]
        .subscribe({
            // Indeterminate progress (max 0, indeterminate true) shows a busy bar while the
            // connection attempt is open.
            penStatusBuilder.setProgress(0, 0, true)
                .setContentText(getString(R.string.pen_status_connecting))
                .updateNotification() })

    /**
     * Four different messages all count as connected, so any of them resets the status text and
     * turns on battery display.
     */
    private val statusConnected: Disposable = messageEvents[PenMsgType.PEN_CONNECTION_SUCCESS]
        .mergeWith(messageEvents[PenMsgType.PEN_USING_NOTE_SET_RESULT])
        .mergeWith(messageEvents[PenMsgType.OFFLINE_DATA_SEND_SUCCESS])
        .mergeWith(messageEvents[PenMsgType.PEN_AUTHORIZED])
        .subscribe({
            // setProgress(0, 0, false) removes the progress bar left by connecting or offline
            // transfer.
            penStatusBuilder.setProgress(0, 0, false)
                .setContentText(getString(R.string.pen_status_connected))
                .updateNotification()
            // From here on batteryUpdater may overwrite the status text with the battery template.
            showBattery = true})

    private val passcodeRequested: Disposable = messageEvents[PenMsgType.PASSWORD_REQUEST]
        .subscribe({
            // Battery updates stay off while authorizing, so they cannot overwrite the authorizing
            // text.
            showBattery=false
            penStatusBuilder
                .setProgress(0, 0, true)
                .setContentText(getString(R.string.pen_authorizing))
                .updateNotification() })

    /**
     * Starts an indeterminate bar; statusOfflineProgress replaces it with a determinate one once
     * sizes arrive.
     */
    private val statusSendingOfflineData: Disposable = messageEvents[PenMsgType.OFFLINE_DATA_SEND_START]
        .subscribe({
            showBattery = false
            penStatusBuilder
                .setContentText(getString(R.string.pen_status_transmitting_offline_data))
                .setProgress(0, 0, true)
                .updateNotification()
        })

    private val statusOfflineProgress: Disposable = messageEvents[PenMsgType.OFFLINE_DATA_SEND_STATUS]
        .subscribe({
            showBattery = false
            // Sizes come from the message JSON; a missing or non-Int value falls back to 0.
            val content = it.getContentByJSONObject()
            val total = content["total_size"] as? Int ?: 0
            val progress = content["received_size"] as? Int ?: 0

            // Example: total 2000 and received 500 give a bar a quarter full. With total 0 the
            // call is setProgress(0, 0, false), which shows no bar.
            penStatusBuilder
                .setContentText(getString(R.string.pen_status_transmitting_offline_data))
                .setProgress(total, progress, false)
                .updateNotification()
        })

    /**
     * Declared after the handlers that assign it; its initializer still runs before any event,
     * since subscribe callbacks only run later.
     */
    private var showBattery = false
    private val batteryUpdater:Disposable =
        batteryPercentUpdate.subscribe({
            // Ignored until a connected message arrives, and switched off again by passcode or
            // offline transfer events.
            if (showBattery) {
                // Values up to 100 show as a percentage, for example 73 gives "73%"; any value
                // above 100 shows the charging text.
                val message =
                    if (it <= 100) it.toString() + "%"
                    else getString(R.string.pen_charging)

                Log.v(TAG(), message)

                // connectedTemplate is filled with the battery text, so the template string needs
                // one format slot.
                penStatusBuilder
                    .setContentText(String.format(connectedTemplate, message))
                    .updateNotification() } })

    private val penBatteryLow: Disposable = messageEvents[PenMsgType.EVENT_LOW_BATTERY]
        .subscribe {
            // The raw battery value from the message is passed to String.format as it is, with no
            // cast.
            val batteryLevel = it.getContentByJSONObject()["battery"]

            // A separate high priority notification on its own channel, reposted under a fixed id
            // so repeated warnings replace each other.
            NotificationCompat.Builder(this, LOW_BATTERY_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_battery_warning)
                .setContentTitle(getString(LOW_BATTERY_CHANNEL_NAME))
                .setContentText(
                    String.format(
                        getString(R.string.pen_battery_warning),
                        batteryLevel
                    )
                )
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(openPenSettings)
                .setColor(Color.RED)
                .build()
                .let { notification -> notificationManager.notify(LOW_BATTERY_NOTIFICATION_ID, notification) } }//Send notification with high priority

    /**
     * Reports that another app already holds the pen over Bluetooth, naming that app when
     * possible.
     */
    private val penDupConn: Disposable = messageEvents[PenMsgType.PEN_CONNECTION_FAILURE_BTDUPLICATE]
        .subscribe {
            // The package name comes from the message; without one the literal "Unknown" is used
            // both as label and package name.
            val appName =
                (it.getContentByJSONObject()["packageName"] as? String) ?: "Unknown"

            val appPackageManager = packageManager
            // An unknown package is not an error here; the label then falls back to the raw
            // package name.
            val appInfo = try {
                appPackageManager.getApplicationInfo(appName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            val appLabel = appInfo?.let { packageManager.getApplicationLabel(it) } ?: appName

            // Tapping opens the other app if it has a launch intent, otherwise this app's pen
            // connection screen.
            val resumeAppIntent = packageManager.getLaunchIntentForPackage(appName)
                ?: Intent(this, ConnectSmartPenActivity::class.java)

            val resumeAppPending = PendingIntent.getActivity(
                this,
                0,
                resumeAppIntent,
                0
            )

            val dupConnMessage = String.format(
                getString(R.string.conn_other_app_warning), appLabel
            )

            // BigTextStyle lets the long warning text expand instead of being cut to one line.
            NotificationCompat.Builder(this, DUP_CONN_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_pen_service)
                .setContentTitle(getString(DUP_CONN_CHANNEL_NAME))
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(dupConnMessage)
                )
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(resumeAppPending)
                .setAutoCancel(true)
                .build()
                .let { notification -> notificationManager.notify(DUP_CONN_NOTIFICATION_ID, notification) } }//Send notification w/ high priority

    //Events for single line subscriptions
    private var penConnected: Disposable = messageEvents[PenMsgType.PEN_AUTHORIZED]
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { penConnectedEmitter.onNext(Unit) }

    /**
     * Like penConnected, relays the SDK event on the main thread into a companion stream, so
     * listeners need no service reference.
     */
    private var penDisconnected: Disposable = messageEvents[PenMsgType.PEN_DISCONNECTED]
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { penDisconnectedEmitter.onNext(Unit) }

    private var failedToConnectSub: Disposable = messageEvents[PenMsgType.PEN_CONNECTION_FAILURE]
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { failedToConnectEmitter.onNext(Unit) }

    /**
     * Read by batteryUpdater; assigned in onCreate.
     */
    private lateinit var connectedTemplate: String

    /**
     * Everything the handlers need is assigned here before super.onCreate, because the
     * subscriptions already exist from construction.
     */
    override fun onCreate() {
        connectedTemplate = getString(R.string.pen_battery_template)
        notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Request code OPEN_SETTINGS identifies this pending intent among those the service
        // creates.
        openPenSettings = PendingIntent.getActivity(
            this,
            OPEN_SETTINGS,
            Intent(this, ConnectSmartPenActivity::class.java),
            0
        )

        // Tapping the disconnect action restarts this service with PEN_COMMAND set to
        // DISCONNECT_PEN, which onStartCommand turns into disconnect().
        val stopCommandIntent = Intent(this, PenService::class.java).apply {
            putExtra(PEN_COMMAND, DISCONNECT_PEN)
        }

        val stopCommandPending = PendingIntent.getService(
            this,
            DISCONNECT_PEN,
            stopCommandIntent,
            0
        )

        //Create notification channels on versions which need them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Create main status notification - minimal importance
            NotificationChannel(
                PEN_STATUS_CHANNEL_ID,
                getString(PEN_STATUS_CHANNEL_NAME),
                NotificationManager.IMPORTANCE_MIN
            ).run {
                // Creating a channel that already exists only updates its name and description, so
                // running this on every onCreate is harmless.
                description = getString(PEN_STATUS_CHANNEL_DESC)
                notificationManager.createNotificationChannel(this)
            }
            //Low battery - importance high
            NotificationChannel(
                LOW_BATTERY_CHANNEL_ID,
                getString(LOW_BATTERY_CHANNEL_NAME),
                NotificationManager.IMPORTANCE_HIGH
            ).run {
                description = getString(LOW_BATTERY_CHANNEL_DESC)
                notificationManager.createNotificationChannel(this)
            }

            NotificationChannel(
                DUP_CONN_CHANNEL_ID,
                getString(DUP_CONN_CHANNEL_NAME),
                NotificationManager.IMPORTANCE_HIGH
            ).run {
                description = getString(DUP_CONN_CHANNEL_DESC)
                notificationManager.createNotificationChannel(this)
            }

            NotificationChannel(
                UNLOCK_CHANNEL_ID,
                getString(UNLOCK_CHANNEL_NAME),
                NotificationManager.IMPORTANCE_HIGH
            ).also {
                // Same as the other channels, written with also instead of run.
                it.description = getString(UNLOCK_CHANNEL_DESC)
                notificationManager.createNotificationChannel(it)
            }
        }

        //Create the main status notification
        penStatusBuilder = NotificationCompat.Builder(this, PEN_STATUS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_pen_service)
            .setContentTitle(getString(R.string.pen_notification_title))
            .setContentText(getString(R.string.pen_status_default))
            .addAction(
                R.drawable.ic_disconnect_pen,
                getString(R.string.action_pen_disconnect),
                stopCommandPending
            )
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(openPenSettings)

        // Runs only after every lateinit field in this class is assigned; getNotification reads
        // penStatusBuilder.
        super.onCreate()
    }

    /**
     * Keeps the restart mode from the parent, except when requirements fail, where
     * START_NOT_STICKY stops the system from restarting it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val restartMode = super.onStartCommand(intent, flags, startId)

        // A null intent or missing extra gives -1, which the when below treats as an unknown
        // command.
        val penCommand = intent?.getIntExtra(PEN_COMMAND, -1) ?: -1

        // Defaults to true, so a start without the extra counts as user initiated.
        val userInitiated = intent?.getBooleanExtra(ExtraKeyStrings.USER_INITIATED_CONNECTION, true) ?: true



        //Requirements were unfulfilled: quit
        val canConnect = PenRequirements(this).canConnectToPen()
        if (!canConnect) {
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
            Intent(this, ConnectSmartPenActivity::class.java)
                .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                .run { startActivity(this) }
            stopSelf()
            return START_NOT_STICKY
        }

        // The pen address is read from preferences, not from the intent.
        val macAddr = KDISharedPrefs(this).penMacAddress

        // Any value other than the two commands, including -1, stops the service.
        when (penCommand) {
            CONNECT_PEN -> connect(macAddr, userInitiated)
            DISCONNECT_PEN -> disconnect()
            else -> stopService(Intent(this, this::class.java))
        }

        return restartMode
    }

    override fun onDestroy() {
        // The status handlers would otherwise keep updating notifications for a dead service.
        listOf(statusConnecting, statusConnected, passcodeRequested, statusSendingOfflineData, statusOfflineProgress,
            batteryUpdater, penBatteryLow, penDupConn, penConnected, penDisconnected, failedToConnectSub).forEach { it.dispose() }
        super.onDestroy()
    }

    /**
     * Reads the same preference that savePin writes.
     */
    override fun getPenPasscode() = KDISharedPrefs(this).penPasscode

    /**
     * Returns the current state of the shared builder, including whatever text the handlers last
     * set.
     */
    override fun getNotification(): Notification {
        return penStatusBuilder.build()
    }

    override val lineWidthDefaults: LineWidthSettings get() {
        return LineWidthPrefs(this).lineWidthDefault
    }

    //Sends an ordered unlock broadcast first; the unlock notification is only shown if the result stays OK
    override fun promptPasscode() {
        // The ordered broadcast starts with RESULT_OK; the receiver passed here runs last, after
        // every other receiver has had a chance to change the result.
        this.sendOrderedBroadcast(Intent(UNLOCK_BROADCAST), null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (resultCode != Activity.RESULT_OK)
                    return //Another receiver changed the result: don't construct the passcode notification
                else {
                    // Tapping the notification opens PasscodeActivity in Unlock mode.
                    Intent(this@PenService, PasscodeActivity::class.java)
                        .apply { putExtra(ExtraKeyStrings.PASSCODE_TYPE, PasscodeActivity.PasscodeOp.Unlock)  }
                        .run {
                            PendingIntent
                            .getActivity(
                                this@PenService,
                                0,
                                this,
                                0
                            )
                        }
                        .run {
                            NotificationCompat.Builder(this@PenService, UNLOCK_CHANNEL_ID)
                                .setSmallIcon(R.drawable.ic_pen_service)
                                .setContentTitle(getString(UNLOCK_CHANNEL_NAME))
                                .setContentText(getString(UNLOCK_CHANNEL_DESC))
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setContentIntent(this)
                                .setAutoCancel(true)
                                .build()
                        }
                        .let { notification -> notificationManager.notify(UNLOCK_NOTIFICATION_ID, notification) }
                }
            }
        }, null, Activity.RESULT_OK, null, null)
    }

    //Always dismiss the unlock notification; the others only when onlyUnlock is false
    override fun clearNotifications(onlyUnlock: Boolean) {
        // Cancelling an id that is not showing has no effect, so this is safe to call at any time.
        notificationManager.cancel(UNLOCK_NOTIFICATION_ID)
        if (!onlyUnlock) {
            notificationManager.cancel(DUP_CONN_NOTIFICATION_ID)
            notificationManager.cancel(LOW_BATTERY_NOTIFICATION_ID)
        }
    }

    /**
     * Stored in preferences so getPenPasscode can return it on the next connection.
     */
    override fun savePin(pin: String) {
        KDISharedPrefs(this).penPasscode = pin
    }

    /**
     * Writes the ink to a temporary cache file, renders three images, copies the ink to app files,
     * then stores a document with one page pointing at them.
     */
    override fun onSaveDoc(toSave: SaveDocument) {
        // Generate a unique filename for the file
        fun inkFileName(index: Int) = "neosync${index}.ink"

        // Increments the index until createNewFile succeeds, so an existing neosync file in
        // cacheDir is never overwritten.
        var inkFile = File(cacheDir, inkFileName(0))
        var i = 0
        while (!inkFile.createNewFile()) {
            inkFile = File(cacheDir, inkFileName(i))
            i++
        }

        //Generate the document and page in realm.
        val realmDoc = KDIDocument()
        val realmPage = KDIPage()
        val realmVM = KDIDocumentVM()

        // Used only to make output names unique; the document's created date comes from the pen's
        // save time.
        val penSaveDate = Date()

        realmDoc.dateCreated = Date(toSave.saveTime)

        //Apply the default line widths, then save the ink so it can be rendered from the file
        toSave.ink.modifyLineWidth(LineWidthPrefs(this).lineWidthDefault)
        
        // The ink is written with the default line widths, then loaded back from the file for
        // rendering, so the images match what is stored.
        InkLoader().save(inkFile, toSave.ink)

        //Render the saved ink to a bitmap
        val renderer =
            InkToBitmap(
                InkLoader().load(inkFile),
                true
            )

        //Baseline filename for all output files
        val generatedDocName = inkFile.nameWithoutExtension + penSaveDate.time

        //Paths for the output images
        val imgBase = File(getExternalFilesDir(null),
            generatedDocName  + "_base.png")
        val imgInk = File(getExternalFilesDir(null),
            generatedDocName + "_drawing.png")
        val imgComb = File(getExternalFilesDir(null),
            generatedDocName + "_combined.png")

        InkVM().generateBitmaps(imgBase, imgInk, imgComb, renderer)

        //Also put a copy of the raw ink into app files (inkfile is in cache, which is volatile)
        val outputInk = File(getExternalFilesDir(null),
            generatedDocName + "_ink.ink")

        // copyTo without overwrite throws if the target already exists; the time suffix keeps
        // names apart.
        inkFile.copyTo(outputInk)

        //Essentially "realmObject.filename = file.name"
        val rlmInkData =
            KDIInkData().also { it.inkFilePath = outputInk.name; it.isOnlyInk = true }

        realmPage.realmInkData = rlmInkData
        realmPage.baseImagePath = imgBase.name
        realmPage.drawingImagePath = imgInk.name
        realmPage.combinedImagePath = imgComb.name

        //Delete last saved document unless this one was erased
        val previousDocId = lastSavedDoc
        // Example: A saved with Saved is deleted when B arrives, unless B is Erased. An Erased
        // save keeps A, files itself in the erased folder, and resets lastSavedDoc.
        if (previousDocId != null && toSave.status != DocumentStatus.Erased) {
            realmVM.deleteDocument(previousDocId)
        }

        //Create the new document; erased pages go to the erased folder
        val newDoc = realmVM.createNewDocument(
            realmDoc, null,
            if (toSave.status == DocumentStatus.Erased) KDIFolderVM().getFolder(KDIFolderVM.erasedFolderId) else null
        )

        realmVM.addPageToDocument(newDoc.id, realmPage)
        Log.v(TAG(), "Document saved: $generatedDocName")

        // The cache copy is removed once the document points at the copy in external files.
        inkFile.delete()

        // Only a Saved document is remembered for replacement; after Erased or Next the next save
        // deletes nothing.
        lastSavedDoc =
            when (toSave.status) {
                DocumentStatus.Erased, DocumentStatus.Next -> null
                DocumentStatus.Saved -> newDoc.id
            }
    }

    /**
     * Exposed through the parent's versionCode property; versionName repeats this number in
     * parentheses, so the two are kept in step by hand.
     */
    override val versionCode: Int = 47

    override val versionName: String = "2.0.6 (47)"

    companion object {
        /**
         * Intent extra key read by onStartCommand; its value is CONNECT_PEN or DISCONNECT_PEN.
         */
        const val PEN_COMMAND = "PenCommand"

        const val CONNECT_PEN = 1
        /**
         * Also used as the request code of the disconnect action's pending intent.
         */
        const val DISCONNECT_PEN = 0
        const val OPEN_SETTINGS = 5

        /**
         * Action of the ordered broadcast in promptPasscode; a receiver that changes its result
         * away from RESULT_OK suppresses the unlock notification.
         */
        const val UNLOCK_BROADCAST = "com.dallero.blackboard.services.unlock_broadcast"

        //Status notification
        private const val PEN_STATUS_CHANNEL_ID = "pen_service_id"
        private val PEN_STATUS_CHANNEL_NAME = R.string.pen_status_notif_name
        private val PEN_STATUS_CHANNEL_DESC = R.string.pen_status_notif_description

        //Low battery notification
        private const val LOW_BATTERY_CHANNEL_ID = "pen_low_battery_id"
        private val LOW_BATTERY_CHANNEL_NAME = R.string.pen_battery_notif_name
        private val LOW_BATTERY_CHANNEL_DESC = R.string.pen_battery_notif_description
        /**
         * The three notification ids differ, so posting or cancelling one never touches the
         * others.
         */
        private const val LOW_BATTERY_NOTIFICATION_ID = 0b1010100100

        //Duplicate connection notification
        private const val DUP_CONN_CHANNEL_ID = "pen_dup_conn_id"
        private val DUP_CONN_CHANNEL_NAME = R.string.pen_dup_conn_name
        private val DUP_CONN_CHANNEL_DESC = R.string.pen_dup_conn_desc
        private const val DUP_CONN_NOTIFICATION_ID = 0b1010100101

        //Pen unlocking notification
        private const val UNLOCK_CHANNEL_ID = "pen_unlock_id"
        private val UNLOCK_CHANNEL_NAME = R.string.pen_unlock_name
        private val UNLOCK_CHANNEL_DESC = R.string.pen_unlock_desc
        private const val UNLOCK_NOTIFICATION_ID = 0b1010100110

        /**
         * In the companion, so these streams outlive any one service instance and callers can
         * subscribe before the service starts; they emit on the main thread.
         */
        private val penConnectedEmitter: PublishSubject<Unit> = PublishSubject.create()
        val onPenConnected: Observable<Unit> = penConnectedEmitter

        private val penDisconnectedEmitter:PublishSubject<Unit> = PublishSubject.create()
        val onPenDisconnected: Observable<Unit> = penDisconnectedEmitter

        private val failedToConnectEmitter:PublishSubject<Unit> = PublishSubject.create()
        val failedToConnect: Observable<Unit> = failedToConnectEmitter
    }
}
