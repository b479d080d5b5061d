/*
 * Title text view that hides itself whenever its text is set to null or empty, and shows itself
 * otherwise.
 */
package com.dallero.blackboard.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView

class DocTitleView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(text, type)
        // INVISIBLE rather than GONE keeps the title's space in the layout while it is hidden.
        if (text == null || text.isEmpty()) {
            this.visibility = View.INVISIBLE
        } else {
            this.visibility = View.VISIBLE
        }
    }
}
