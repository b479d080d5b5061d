/*
 * Turns one channel's integers, given in order, into short tokens by tracking the last value and
 * its first and second differences.
 */
package com.dallero.blackboard.sync.inking

class IntChannelEncoder {
    private var pointNum: Int = 1 // 1 = p, 2 = v, 3 = a
    private var vLast = 0
    private var pLast = 0
    private var aLast = 0


    fun encode(p: Int): String {
        val v = p - pLast
        val a = v - vLast

        val point = when (pointNum) {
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
                // A repeated second difference shrinks to "*"; e.g. 10, 13, 17, 21, 25 encode as
                // "10", "'3", "\"1", "0", "*".
                if (a == aLast) "*" else {
                    a.toString()
                }
            }
        }
        pLast = p
        vLast = v
        aLast = a
        ++pointNum
        return point
    }
}
