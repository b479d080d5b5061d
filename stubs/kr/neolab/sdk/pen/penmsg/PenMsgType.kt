// Stand-in for the pen Bluetooth SDK's message type codes (kr.neolab.sdk, not served). The numbers are
// the ones the app subscribes to; the names say what the stand-in pen sends under each.
package kr.neolab.sdk.pen.penmsg

object PenMsgType {
    const val PEN_CONNECTION_TRY = 1
    const val PEN_CONNECTION_SUCCESS = 2
    const val PEN_CONNECTION_FAILURE = 3
    const val PEN_DISCONNECTED = 4
    const val PEN_AUTHORIZED = 5
    const val PEN_USING_NOTE_SET_RESULT = 6
    const val PEN_FW_VERSION = 16
    const val PEN_STATUS = 17
    const val PASSWORD_SETUP_ILLEGAL_NUMBER_0000 = 38
    const val OFFLINE_DATA_NOTE_LIST = 48
    const val OFFLINE_DATA_SEND_START = 49
    const val OFFLINE_DATA_SEND_STATUS = 50
    const val OFFLINE_DATA_SEND_SUCCESS = 51
    const val OFFLINE_DATA_SEND_FAILURE = 52
    const val PASSWORD_REQUEST = 81
    const val PASSWORD_SETUP_SUCCESS = 82
    const val PASSWORD_SETUP_FAILURE = 83
    const val PEN_CONNECTION_FAILURE_BTDUPLICATE = 84
    const val EVENT_LOW_BATTERY = 99
}
