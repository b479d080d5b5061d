// Stand-in for the pin entry field library (com.poovam.pinedittextfield, not served): a plain
// numeric EditText that takes a fixed number of digits and reports the code once all are typed.
package com.poovam.pinedittextfield

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

open class PinField @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    interface OnTextCompleteListener {
        /** @return true to close the keyboard, false to keep it open */
        fun onTextComplete(enteredText: String): Boolean
    }

    var numberOfFields = 4
    private var listener: OnTextCompleteListener? = null

    init {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        filters = arrayOf(InputFilter.LengthFilter(numberOfFields))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: return
                if (text.length == numberOfFields && listener?.onTextComplete(text) == true) clearFocus()
            }
        })
    }

    fun setOnTextCompleteListener(listener: OnTextCompleteListener) {
        this.listener = listener
    }
}
