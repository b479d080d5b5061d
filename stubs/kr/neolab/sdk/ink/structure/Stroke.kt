// Stand-in for the pen Bluetooth SDK's stroke (kr.neolab.sdk, not served): the dots from pen down to
// pen up on one page.
package kr.neolab.sdk.ink.structure

class Stroke(val sectionId: Int, val ownerId: Int, val noteId: Int, val pageId: Int) {
    val dots = ArrayList<Dot>()
    var timeStampStart: Long = 0
    var timeStampEnd: Long = 0

    fun add(dot: Dot) {
        if (dots.isEmpty()) timeStampStart = dot.timestamp
        dots.add(dot)
        timeStampEnd = dot.timestamp
    }
}
