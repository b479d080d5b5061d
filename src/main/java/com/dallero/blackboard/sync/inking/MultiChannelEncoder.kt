/*
 * Joins per-channel tokens into one point string that MultiChannelDecoder can split again.
 */
package com.dallero.blackboard.sync.inking

object MultiChannelEncoder {
    fun combineChannels(vararg channels: String) =
    if (channels.isNotEmpty()) {
        StringBuilder(channels[0]).let {
            for (i in 1..channels.lastIndex) {
                // A token that starts with a quote or minus marks its own start, and a token that
                // follows "*" needs no space either; e.g. "5","7" give "5 7" but "*","7" give
                // "*7".
                if (channels[i][0].isDigit() && channels[i - 1][0] != '*')  // we need a space between numbers
                    it.append(' ')
                it.append(channels[i])
            }
            it.toString()
        }
    }
    else
        ""


}
