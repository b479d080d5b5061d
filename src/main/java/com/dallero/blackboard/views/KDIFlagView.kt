/*
 * A circular toggle that fills with its flag's colour when checked and with unselectedColor
 * otherwise. A click does not change the state itself. Instead it asks the listener for the
 * opposite state: null to clear a checked flag, or this flag to select it. The owner is expected
 * to set isChecked in response.
 */
package com.dallero.blackboard.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.github.pavlospt.CircleView
import com.dallero.blackboard.model.KDIFlag

class KDIFlagView @JvmOverloads constructor(context: Context, set: AttributeSet? = null, defStyleAttr: Int = 0)
    : CircleView(context, set, defStyleAttr), View.OnClickListener {

    var isChecked = false
        set(value) {
            field = value
            // Throws if set to true while flag is null.
            val color = if (value) flag!!.color else unselectedColor
            setFillColor(color)
        }

    var listener: IFlagChangeListener? = null

    var unselectedColor = ContextCompat.getColor(context, android.R.color.white)
        set(value) {
            field = value
            // Re-assigning isChecked re-runs its setter so the new colour is applied to the fill.
            isChecked = isChecked
        }

    var flag: KDIFlag? = KDIFlag.YELLOW
        set(value) {
            field = value
            if (value != null) {
                setStrokeColor(value.color)
                setBackgroundColor(value.color)
                isChecked = isChecked
            }
        }

    init {
        titleText = ""
        subtitleText = ""
        setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        listener?.flagChanged(if (isChecked) null else flag)
    }
}
