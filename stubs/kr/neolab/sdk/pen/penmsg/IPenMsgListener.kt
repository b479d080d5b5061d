// Stand-in for the pen Bluetooth SDK (kr.neolab.sdk, not served): receives the pen's messages.
package kr.neolab.sdk.pen.penmsg

interface IPenMsgListener {
    fun onReceiveMessage(penAddress: String?, msg: PenMsg)
}
