// Stand-in for the pen Bluetooth SDK (kr.neolab.sdk, not served): receives the strokes of one offline
// note the pen stored while it was not connected.
package kr.neolab.sdk.pen.penmsg

import kr.neolab.sdk.ink.structure.Stroke

interface IOfflineDataListener {
    fun onReceiveOfflineStrokes(sectionOwnerId: String?, strokes: Array<Stroke>, sectionId: Int, ownerId: Int, noteId: Int)
}
