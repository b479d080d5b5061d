// Stand-in for the pen Bluetooth SDK's controller interface (kr.neolab.sdk, not served): the calls the
// app makes on the pen.
package kr.neolab.sdk.pen

import android.content.Context
import kr.neolab.sdk.pen.penmsg.IOfflineDataListener
import kr.neolab.sdk.pen.penmsg.IPenDotListener
import kr.neolab.sdk.pen.penmsg.IPenMsgListener

/**
 * Declares the calls made on the pen; PenCtrl implements them and posts its answers to the
 * listeners given through the three listener setters.
 */
interface IPenCtrl {
    fun setContext(context: Context)
    fun registerBroadcastBTDuplicate()
    fun unregisterBroadcastBTDuplicate()
    fun setListener(listener: IPenMsgListener)
    fun setDotListener(listener: IPenDotListener)
    fun setOffLineDataListener(listener: IOfflineDataListener)
    fun connect(address: String)
    fun disconnect()
    fun inputPassword(password: String)
    fun reqSetupPassword(oldPassword: String, newPassword: String)
    fun reqPenStatus()
    fun reqSetupAutoPowerOnOff(on: Boolean)
    fun reqSetupAutoShutdownTime(minutes: Short)
    fun reqSetupPenBeepOnOff(on: Boolean)
    fun reqSetupPenCapOff(on: Boolean)
    fun setAllowOfflineData(allow: Boolean)
    fun reqAddUsingNoteAll()
    fun reqOfflineDataList()
    fun reqOfflineData(sectionId: Int, ownerId: Int, noteId: Int)
}
