/*
 * Rebuilds one channel's integers from the tokens IntChannelEncoder writes, one token per decode
 * call, in order. The first token is the absolute value, the second is a first difference, the
 * third is a second difference, and later ones are second differences or "*" to reuse the last
 * one.
 */
package com.dallero.blackboard.sync.inking

class IntChannelDecoder : ChannelDecoder() {
    private var pointNum: Int = 1 // 1 = p, 2 = v, 3 = a
    private var vLast = 0
    private var pLast = 0
    private var aLast = 0

    override fun decode(point: String): Int {
        val newA: Int
        val newV: Int
        val newP: Int

        when (pointNum) {
            1 -> { // p
                newP = point.toInt()
                newV = 0
                newA = 0
            }
            2 -> { // v = p'
                newV = point.removePrefix("'").toInt()
                newA = 0
                newP = getP(newV)
            }
            3 -> { // a = p"
                newA = point.removePrefix("\"").toInt()
                newV = getV(newA)
                newP = getP(newV)
            }
            else -> {
                // Example: pLast 17, vLast 4, aLast 0 and token "*" give a 0, v 4 and p 21.
                newA = if (point[0] == '*') aLast else point.toInt()
                newV = getV(newA)
                newP = getP(newV)
            }
        }
        pLast = newP
        vLast = newV
        aLast = newA
        ++pointNum
        return newP
    }
    fun getV(a: Int) = vLast + a
    fun getP(v: Int) = pLast + v
}
