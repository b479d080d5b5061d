// Stand-in for the pen Bluetooth SDK (kr.neolab.sdk, not served): receives live dots as the pen writes.
package kr.neolab.sdk.pen.penmsg

import kr.neolab.sdk.ink.structure.Dot

interface IPenDotListener {
    fun onReceiveDot(macAddress: String, dot: Dot)
}
