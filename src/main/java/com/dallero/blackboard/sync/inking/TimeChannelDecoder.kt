/*
 * Rebuilds timestamps from second-order deltas and keeps the previous position, velocity and
 * acceleration between calls, so points must be decoded in order. The first point is an absolute
 * value, the second a velocity and every later point an acceleration.
 */
package com.dallero.blackboard.sync.inking

class TimeChannelDecoder : ChannelDecoder() {
    private var pointNum = 1
    private var vLast: Long = 0
    private var aLast: Long = 0
    private var pLast: Long = 0

    override fun decode(point: String): Long {
        val p: Long
        val v: Long
        val a: Long
        when (pointNum) {
            1 -> {
                // Init v and a
                v = 0
                a = 0
                // Init p
                p = point.toLong()
            }
            2 -> {
                // Init a
                a = 0
                // Update v and p
                v = point.removePrefix("'").toLong()
                p = getP(v)
            }
            3 -> {
                // Update a, v and p
                a = point.removePrefix("\"").toLong()
                v = getV(a)
                p = getP(v)
            }
            else -> {
                // A leading '*' repeats the last acceleration. For example, after 100, '10 and "5
                // decode to 110 and 125, a '*' gives velocity 20 and time 145.
                a = if (point[0] == '*') aLast else point.toLong()
                v = getV(a)
                p = getP(v)
            }
        }
        pLast = p
        vLast = v
        aLast = a
        pointNum += 1
        return p
    }

    fun getV(a: Long) = vLast + a

    fun getP(v: Long) = pLast + v
}
