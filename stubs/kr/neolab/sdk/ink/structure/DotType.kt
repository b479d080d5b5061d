// Stand-in for the pen Bluetooth SDK's dot types (kr.neolab.sdk, not served): the raw dot-type
// number a Dot carries, per pen action.
package kr.neolab.sdk.ink.structure

enum class DotType(val value: Int) {
    PEN_ACTION_DOWN(17),
    PEN_ACTION_MOVE(18),
    PEN_ACTION_UP(20)
}
