// Stand-in for the pen Bluetooth SDK's controller (kr.neolab.sdk, a device's SDK that no registry
// serves). There is no Bluetooth here: this class plays one pen in range, with an address, an
// optional passcode, settings, a battery and a memory of offline notes, and answers the app's calls
// as such a pen would, through the listeners the app registered. Every answer is posted to the main
// looper, as the pen's replies arrive asynchronously. A run or a test holds the pen in its hand
// through writeStroke (live dots when connected, offline memory otherwise) and setBatteryLevel.
package kr.neolab.sdk.pen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import kr.neolab.sdk.ink.structure.Dot
import kr.neolab.sdk.ink.structure.DotType
import kr.neolab.sdk.ink.structure.Stroke
import kr.neolab.sdk.pen.penmsg.IOfflineDataListener
import kr.neolab.sdk.pen.penmsg.IPenDotListener
import kr.neolab.sdk.pen.penmsg.IPenMsgListener
import kr.neolab.sdk.pen.penmsg.PenMsg
import kr.neolab.sdk.pen.penmsg.PenMsgType
import org.json.JSONArray
import org.json.JSONObject

class PenCtrl private constructor() : IPenCtrl {
    companion object {
        /** Broadcast another app sends when it takes the pen's connection; extra [EXTRA_PACKAGE_NAME]. */
        const val ACTION_BT_DUPLICATE = "kr.neolab.sdk.action.BT_DUPLICATE"
        const val EXTRA_PACKAGE_NAME = "packageName"
        /** The pen warns at or below this battery level. */
        const val LOW_BATTERY_LEVEL = 10
        const val DEFAULT_PEN_ADDRESS = "9C:7B:D2:01:02:03"

        private val instance = PenCtrl()

        @JvmStatic
        fun getInstance(): PenCtrl = instance
    }

    // --- the pen in range ---
    var penAddress: String = DEFAULT_PEN_ADDRESS
    /** null while the pen has no passcode. */
    var penPassword: String? = null
    var resetCount = 10
    var retryCount = 0
        private set
    var firmwareVersion = "1.10"
    var battery = 90
        private set
    var autoPowerOn = true
        private set
    var beep = true
        private set
    var penCapOff = true
        private set
    var autoShutdownMinutes = 60
        private set
    /** Strokes the pen stored while not connected, by (section, owner, note). */
    val offlineNotes = LinkedHashMap<Triple<Int, Int, Int>, MutableList<Stroke>>()

    // --- the link ---
    var connectedAddress: String? = null
        private set
    var isAuthorized = false
        private set
    private var allowOfflineData = true
    private var context: Context? = null
    private var msgListener: IPenMsgListener? = null
    private var dotListener: IPenDotListener? = null
    private var offlineListener: IOfflineDataListener? = null
    private var duplicateReceiver: BroadcastReceiver? = null

    private fun onPen(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    private fun send(type: Int, content: String) {
        msgListener?.onReceiveMessage(connectedAddress ?: penAddress, PenMsg(type, content))
    }

    private fun send(type: Int, json: JSONObject = JSONObject()) = send(type, json.toString())

    override fun setContext(context: Context) {
        this.context = context
    }

    override fun registerBroadcastBTDuplicate() {
        val ctx = context ?: return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                if (connectedAddress == null) return
                val pkg = intent.getStringExtra(EXTRA_PACKAGE_NAME)
                connectedAddress = null
                isAuthorized = false
                // The link is lost, as on any disconnect, and then the other app is named.
                send(PenMsgType.PEN_DISCONNECTED)
                send(PenMsgType.PEN_CONNECTION_FAILURE_BTDUPLICATE, JSONObject().put("packageName", pkg))
            }
        }
        val filter = IntentFilter(ACTION_BT_DUPLICATE)
        if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        else ctx.registerReceiver(receiver, filter)
        duplicateReceiver = receiver
    }

    override fun unregisterBroadcastBTDuplicate() {
        duplicateReceiver?.let { context?.unregisterReceiver(it) }
        duplicateReceiver = null
    }

    override fun setListener(listener: IPenMsgListener) {
        msgListener = listener
    }

    override fun setDotListener(listener: IPenDotListener) {
        dotListener = listener
    }

    override fun setOffLineDataListener(listener: IOfflineDataListener) {
        offlineListener = listener
    }

    override fun connect(address: String) = onPen {
        // Already linked to this phone: the link stays and is reported as made.
        if (connectedAddress != null && address.equals(connectedAddress, ignoreCase = true)) {
            send(PenMsgType.PEN_CONNECTION_SUCCESS, JSONObject().put("mac_address", connectedAddress))
            return@onPen
        }
        send(PenMsgType.PEN_CONNECTION_TRY, JSONObject().put("mac_address", address))
        if (!address.equals(penAddress, ignoreCase = true) || connectedAddress != null) {
            send(PenMsgType.PEN_CONNECTION_FAILURE)
            return@onPen
        }
        connectedAddress = penAddress
        send(PenMsgType.PEN_CONNECTION_SUCCESS, JSONObject().put("mac_address", penAddress))
        send(PenMsgType.PEN_FW_VERSION, JSONObject().put("pen_fw_version", firmwareVersion))
        val password = penPassword
        if (password == null) authorize("") else requestPassword()
    }

    private fun requestPassword() = send(
        PenMsgType.PASSWORD_REQUEST,
        JSONObject().put("retry_count", retryCount).put("reset_count", resetCount)
    )

    private fun authorize(password: String) {
        isAuthorized = true
        retryCount = 0
        send(PenMsgType.PEN_AUTHORIZED, JSONObject().put("pen_password", password))
    }

    override fun disconnect() = onPen {
        if (connectedAddress == null) return@onPen
        connectedAddress = null
        isAuthorized = false
        send(PenMsgType.PEN_DISCONNECTED)
    }

    override fun inputPassword(password: String) = onPen {
        if (connectedAddress == null || isAuthorized) return@onPen
        if (password == penPassword) {
            authorize(password)
            return@onPen
        }
        retryCount++
        if (retryCount >= resetCount) {
            // Too many wrong passcodes: the pen wipes itself back to factory state and drops the link.
            factoryReset()
            connectedAddress = null
            send(PenMsgType.PEN_DISCONNECTED)
        } else requestPassword()
    }

    override fun reqSetupPassword(oldPassword: String, newPassword: String) = onPen {
        if (!isAuthorized) return@onPen
        when {
            penPassword != null && oldPassword != penPassword -> send(PenMsgType.PASSWORD_SETUP_FAILURE)
            newPassword == "0000" -> send(PenMsgType.PASSWORD_SETUP_ILLEGAL_NUMBER_0000)
            else -> {
                penPassword = newPassword
                send(PenMsgType.PASSWORD_SETUP_SUCCESS)
            }
        }
    }

    override fun reqPenStatus() = onPen {
        if (!isAuthorized) return@onPen
        send(
            PenMsgType.PEN_STATUS, JSONObject()
                .put("mac_address", penAddress)
                .put("battery", battery)
                .put("auto_power_onoff", autoPowerOn)
                .put("beep", beep)
                .put("pencap_onoff", penCapOff)
                .put("auto_power_off_time", autoShutdownMinutes)
                .put("hover_onoff", false)
                .put("sensitivity", 50)
                .put("pen_color", 0)
        )
    }

    override fun reqSetupAutoPowerOnOff(on: Boolean) = onPen { if (isAuthorized) autoPowerOn = on }

    override fun reqSetupAutoShutdownTime(minutes: Short) = onPen { if (isAuthorized) autoShutdownMinutes = minutes.toInt() }

    override fun reqSetupPenBeepOnOff(on: Boolean) = onPen { if (isAuthorized) beep = on }

    override fun reqSetupPenCapOff(on: Boolean) = onPen { if (isAuthorized) penCapOff = on }

    override fun setAllowOfflineData(allow: Boolean) = onPen { if (isAuthorized) allowOfflineData = allow }

    override fun reqAddUsingNoteAll() = onPen {
        if (isAuthorized) send(PenMsgType.PEN_USING_NOTE_SET_RESULT, JSONObject().put("result", true))
    }

    override fun reqOfflineDataList() = onPen {
        if (!isAuthorized) return@onPen
        val list = JSONArray()
        offlineNotes.keys.forEach { (s, o, n) ->
            list.put(JSONObject().put("section_id", s).put("owner_id", o).put("note_id", n))
        }
        send(PenMsgType.OFFLINE_DATA_NOTE_LIST, list.toString())
    }

    override fun reqOfflineData(sectionId: Int, ownerId: Int, noteId: Int) = onPen {
        if (!isAuthorized) return@onPen
        val strokes = offlineNotes.remove(Triple(sectionId, ownerId, noteId))
        if (strokes == null) {
            send(PenMsgType.OFFLINE_DATA_SEND_FAILURE)
            return@onPen
        }
        val total = strokes.sumOf { it.dots.size }
        send(PenMsgType.OFFLINE_DATA_SEND_START)
        send(PenMsgType.OFFLINE_DATA_SEND_STATUS, JSONObject().put("total_size", total).put("received_size", total))
        offlineListener?.onReceiveOfflineStrokes("${sectionId}_$ownerId", strokes.toTypedArray(), sectionId, ownerId, noteId)
        send(PenMsgType.OFFLINE_DATA_SEND_SUCCESS)
    }

    private fun factoryReset() {
        penPassword = null
        retryCount = 0
        isAuthorized = false
        offlineNotes.clear()
        allowOfflineData = true
        autoPowerOn = true; beep = true; penCapOff = true; autoShutdownMinutes = 60
    }

    // --- holding the pen (runs and tests) ---

    /**
     * Writes one stroke through the given points (raw pen units) on a page, a few ms per dot. While
     * connected and authorised the dots go live to the dot listener; otherwise the pen keeps the
     * stroke in its offline memory.
     */
    fun writeStroke(sectionId: Int, ownerId: Int, noteId: Int, pageId: Int, points: List<Pair<Float, Float>>,
                    startTime: Long = System.currentTimeMillis()) = onPen {
        val stroke = Stroke(sectionId, ownerId, noteId, pageId)
        points.forEachIndexed { i, (x, y) ->
            val type = when (i) {
                0 -> DotType.PEN_ACTION_DOWN
                points.lastIndex -> DotType.PEN_ACTION_UP
                else -> DotType.PEN_ACTION_MOVE
            }
            stroke.add(Dot(x, y, 200, type.value, startTime + 5L * i, sectionId, ownerId, noteId, pageId, 0, 0, 0, 0, 0))
        }
        val address = connectedAddress
        if (address != null && isAuthorized) {
            stroke.dots.forEach { dotListener?.onReceiveDot(address, it) }
        } else if (allowOfflineData) {
            offlineNotes.getOrPut(Triple(sectionId, ownerId, noteId)) { mutableListOf() }.add(stroke)
        }
    }

    /** The battery drains or charges; at or below [LOW_BATTERY_LEVEL] a connected pen warns. */
    fun setBatteryLevel(level: Int) = onPen {
        battery = level
        if (isAuthorized && level <= LOW_BATTERY_LEVEL) send(PenMsgType.EVENT_LOW_BATTERY, JSONObject().put("battery", level))
    }

    /** Puts the pen back to a fresh, unconnected factory state (between runs). */
    fun resetPen() {
        factoryReset()
        connectedAddress = null
        penAddress = DEFAULT_PEN_ADDRESS
        resetCount = 10
        battery = 90
    }
}
