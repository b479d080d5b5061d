@file:JvmName("LazyVarKt")

package com.dallero.blackboard.sync.util

/**
 * The initializer runs on the first read that finds no assigned value. Kotlin's lazy runs it at
 * most once.
 */
fun <T> lazyVar(initalizer: () -> T): LazyVar<T> = LazyVar(lazy(initalizer))
