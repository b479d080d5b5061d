// Stand-in for the pen Bluetooth SDK's dot (kr.neolab.sdk, a device's SDK not served by any registry):
// one sample of the pen tip on NCode paper, with only the members the app reads.
package kr.neolab.sdk.ink.structure

class Dot(
    var x: Float,
    var y: Float,
    var pressure: Int,
    var dotType: Int,
    var timestamp: Long,
    var sectionId: Int,
    var ownerId: Int,
    var noteId: Int,
    var pageId: Int,
    var color: Int,
    var penTipType: Int,
    var tiltX: Int,
    var tiltY: Int,
    var twist: Int
) {
    // Image-processing counters the pen reports with each dot; zero when the pen sends none.
    var dotCount: Int = 0
    var totalImgCount: Int = 0
    var processImgCount: Int = 0
    var successImgCount: Int = 0
    var sendImgCount: Int = 0
}
