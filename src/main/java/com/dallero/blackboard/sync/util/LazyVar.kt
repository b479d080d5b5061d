/*
 * Provides a property delegate that computes its value lazily on first read, until an assignment
 * replaces it.
 */
package com.dallero.blackboard.sync.util

import kotlin.reflect.KProperty

class LazyVar<T>(private val lazy: Lazy<T>) {
    private var value: T? = null
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // A null here means no assignment yet, so assigning null to a nullable T falls back to the
        // lazy value.
        return value ?: lazy.value
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
    }
}

fun <T> lazyVar(initalizer: () -> T): LazyVar<T> = LazyVar(lazy(initalizer))
