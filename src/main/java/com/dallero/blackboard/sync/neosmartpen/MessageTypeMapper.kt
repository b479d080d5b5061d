/*
 * Maps pen message type numbers back to the names of the PenMsgType int constants that hold them.
 */
package com.dallero.blackboard.sync.neosmartpen

import kr.neolab.sdk.pen.penmsg.PenMsgType

object MessageTypeMapper {

    private val fieldMap: HashMap<Int, String>

    init {
        fieldMap = HashMap()

        val fields = PenMsgType::class.java.fields
        fields.filter { it.type == Int::class.javaPrimitiveType }
            .forEach {
                // getInt(null) reads the static value, and constants sharing a value keep
                // whichever name is stored last.
                fieldMap[it.getInt(null)] = it.name
            }
    }

    operator fun get(msgType: Int): String? {
        return fieldMap[msgType]
    }
}
