/*
 * Serializes a trace into comma-separated points, each combining the codes of its x, y, f and t
 * channels.
 */
package com.dallero.blackboard.sync.inking

class TraceEncoder {
    fun encode(trace: ITrace): String {
        // An empty trace yields an empty string, which also keeps last() below from throwing.
        if (trace.none()) return ""
        // The encoders are created fresh on each call, so every trace starts at point one and no
        // deltas carry over from another trace.
        val xEncoder = IntChannelEncoder()
        val yEncoder = IntChannelEncoder()
        val fEncoder = IntChannelEncoder()
        val tEncoder = TimeChannelEncoder()

        val encodedPoints = trace.map {
            val encodedX = xEncoder.encode(it.x)
            val encodedY = yEncoder.encode(it.y)
            val encodedF = fEncoder.encode(it.f)
            val encodedT = tEncoder.encode(it.t)
            MultiChannelEncoder.combineChannels(encodedX, encodedY, encodedF, encodedT)
        }

        var result = ""
        for (i in 0 until encodedPoints.size - 1) result += "${encodedPoints[i]},"
        result += encodedPoints.last()

        return result
    }
}
