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

    /**
     * A data change moves the pager along with its columns' keys; that is not a page selection,
     * so the listener is not told of it and still knows the position from before the change.
     */
    @Deprecated("As ViewPager's")
    override fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener?) {
        super.setOnPageChangeListener(listener?.let { l ->
            object : ViewPager.OnPageChangeListener by l {
                override fun onPageSelected(position: Int) {
                    if ((adapter as? DoubleViewPagerAdapter)?.changing != true) l.onPageSelected(position)
                }
            }
        })
    }
}
