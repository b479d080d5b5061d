/*
 * Logging helpers that tag messages with the receiver's simple class name.
 */
@file:JvmName("UtilKt")

package com.dallero.blackboard.sync.util

import android.util.Log

fun Any.TAG(): String = javaClass.simpleName
/**
 * Both functions compile to a static TAG(Object), so this needs its own JVM name.
 */
@JvmName("tagOf") fun TAG(any: Any): String = any.TAG()
fun Any.LOG(s: String) {
    Log.v(TAG(), s)
}
