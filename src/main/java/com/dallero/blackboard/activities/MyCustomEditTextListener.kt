/*
 * Adapts a one-argument callback to TextWatcher, passing the field's whole current text to it on
 * every change; the before and after hooks do nothing.
 */
package com.dallero.blackboard.activities

import android.text.Editable
import android.text.TextWatcher

class MyCustomEditTextListener(private val set: (String) -> Unit) : TextWatcher {

    override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        set(s.toString())
    }

    override fun afterTextChanged(s: Editable) {}
}
