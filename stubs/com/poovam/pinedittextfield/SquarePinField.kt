// Stand-in for the pin entry field library (com.poovam.pinedittextfield, not served): the square-boxed
// variant; here it behaves as the plain PinField.
package com.poovam.pinedittextfield

import android.content.Context
import android.util.AttributeSet

class SquarePinField @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    PinField(context, attrs)
