/*
 * Splits an encoded trace into point strings with the InkML point pattern and decodes four
 * channels per point, building Points with x, y and f as Int and t as Long.
 */
package com.dallero.blackboard.sync.inking

class XyftTraceDecoder {
    /**
     * Built once per instance, and these channel decoders keep state from point to point.
     */
    private val xyftDecoder = MultiChannelDecoder(
        IntChannelDecoder(), // X
        IntChannelDecoder(), // Y
        IntChannelDecoder(), // F
        TimeChannelDecoder() // T
    )

    fun decode(encodedPoints: String): List<Point> {
        return xyftDecoder.decode(
            pointChannels = InkML.POINT_REGEX.findAll(encodedPoints)
                .map { it.value }
        )
            .map { Point(it[0].toInt(), it[1].toInt(), it[2].toInt(), it[3].toLong()) }
            .toList()
    }
}
