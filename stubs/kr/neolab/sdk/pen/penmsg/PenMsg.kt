// Stand-in for the pen Bluetooth SDK's message (kr.neolab.sdk, not served): a PenMsgType code and
// its content, a JSON text.
package kr.neolab.sdk.pen.penmsg

import org.json.JSONObject

class PenMsg(val penMsgType: Int, val content: String) {
    // The SDK's Java getter is called both as a property and as a method, so the stand-in has both.
    val contentByJSONObject: JSONObject
        @JvmName("contentAsJSONObject") get() = getContentByJSONObject()

    fun getContentByJSONObject(): JSONObject = JSONObject(content)
}
