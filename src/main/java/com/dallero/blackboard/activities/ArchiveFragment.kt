package com.dallero.blackboard.activities

import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Shows the button and animates its scale back to 1.0, returning the same button for chaining.
 */
internal fun FloatingActionButton.expandIn(): FloatingActionButton {
    show()
    animate().scaleX(1.0f).scaleY(1.0f)
    return this
}
