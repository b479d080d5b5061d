// Stand-in for the pen Bluetooth SDK's message (kr.neolab.sdk, not served): a PenMsgType code and
// its content, a JSON text.
package kr.neolab.sdk.pen.penmsg

import org.json.JSONObject

class PenMsg(val penMsgType: Int, val content: String) {
    val contentByJSONObject: JSONObject
        get() = JSONObject(content)
}
