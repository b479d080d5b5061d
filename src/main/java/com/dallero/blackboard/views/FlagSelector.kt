/*
 * Radio-style row with one KDIFlagView per KDIFlag value. Each flag view reports its change here;
 * this view then unchecks the previous one, checks the matching one and forwards the flag to
 * listener.
 */
package com.dallero.blackboard.views

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import com.dallero.blackboard.model.KDIFlag

class FlagSelector @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    LinearLayout(context, attrs, defStyleAttr), IFlagChangeListener {

    private val flagToView: Map<KDIFlag,KDIFlagView>
    var listener: IFlagChangeListener? = null
    private var checked: KDIFlagView? = null
    init {
        flagToView = KDIFlag.values().map{
            val flagV = KDIFlagView(context)
            flagV.flag = it
            flagV.listener = this
            // The background set through attributes must be a ColorDrawable, or this cast throws
            // during construction.
            flagV.unselectedColor = (background as ColorDrawable).color
            it to flagV
        }.toMap()
        // Each view is FLAG_SIZE_DP square, converted to pixels, so at density 2 it is 50 px.
        flagToView.values.forEach{ flagV ->
            this.addView(flagV,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FLAG_SIZE_DP, context.resources.displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FLAG_SIZE_DP, context.resources.displayMetrics).toInt())
        }
    }

    override fun flagChanged(flag: KDIFlag?) {
        this.checked?.isChecked = false
        // A null flag only clears the old check before it is forwarded.
        flag?.let {
            this.checked = this.flagToView[flag]
            this.checked?.isChecked = true
        }
        this.listener?.flagChanged(flag)
    }

    companion object {
        const val FLAG_SIZE_DP = 25f
    }
}
