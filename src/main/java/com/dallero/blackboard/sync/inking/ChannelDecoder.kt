/*
 * Base class for turning one encoded point-channel string into a number.
 */
package com.dallero.blackboard.sync.inking

abstract class ChannelDecoder {
    abstract fun decode(point: String): Number
}
