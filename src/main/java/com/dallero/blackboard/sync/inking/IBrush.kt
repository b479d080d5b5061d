/*
 * Read-only brush view: ARGB color, size in millimetres, and whether the width varies.
 */
package com.dallero.blackboard.sync.inking

interface IBrush {
    fun color(): Int
    fun mmSize(): Float
    fun isVariableWidth(): Boolean
}
