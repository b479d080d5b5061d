/*
 * Encodes successive timestamps as the first value, then a velocity prefixed with a quote, an
 * acceleration prefixed with a double quote, then bare accelerations, with '*' when one equals the
 * previous acceleration.
 */
package com.dallero.blackboard.sync.inking

class TimeChannelEncoder {
    private var pointNum = 1
    private var vLast: Long = 0
    private var aLast: Long = 0
    private var pLast: Long = 0

    fun encode(p: Long): String {
        val v = p - pLast
        val a = v - vLast
        val result = when (pointNum) {
            1 -> {
                p.toString()
            }
            2 -> {
                "'$v"
            }
            3 -> {
                "\"$a"
            }
            else -> {
                if (a == aLast) "*" else a.toString()
            }
        }
        pLast = p
        vLast = v
        aLast = a
        pointNum += 1
        return result
    }
}
