// Stand-in for the DoubleViewPager library (com.emoiluj.doubleviewpager, not served): the
// horizontal pager, a plain androidx ViewPager whose pages are VerticalViewPagers.
package com.emoiluj.doubleviewpager

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

open class HorizontalViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ViewPager(context, attrs) {

    /** Page changes across the columns (the same callbacks as ViewPager's). */
    interface OnPageChangeListener : ViewPager.OnPageChangeListener
}
