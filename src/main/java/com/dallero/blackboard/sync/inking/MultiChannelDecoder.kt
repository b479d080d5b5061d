/*
 * Splits one multi-channel point string into per-channel tokens and passes the i-th token to the
 * i-th decoder. Each decoder keeps its own state, so points must be decoded in order.
 */
package com.dallero.blackboard.sync.inking

open class MultiChannelDecoder(private vararg val decoders: ChannelDecoder) {
    companion object {
        private val channelRegex = """(['"\-]{0,2}[0-9]+|[*])""".toRegex()
    }

     private val channels = decoders.size
     fun decode(pointChannels: Sequence<String>) = pointChannels.map { decode(it) }

     fun decode(multiChannel: String): Array<Number> {
        val channelItems = channelRegex.findAll(multiChannel).map { it.value } // one item per channel
        // Example: "10'3*" yields the tokens "10", "'3" and "*".
        assert(channelItems.count() == channels)
         return Array<Number>(channels) { decoders[it].decode(channelItems.elementAt(it)) }
    }
}
