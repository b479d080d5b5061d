package com.dallero.blackboard.sync.util

import kotlin.reflect.KProperty

class LazyVar<T>(private val lazy: Lazy<T>) {
    private var value: T? = null
    operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
        // An assigned value takes precedence. Until then, or after assigning null, reads fall back
        // to the lazy value.
        return value ?: lazy.value
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        this.value = value
    }
}
