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

    private var pageListener: ViewPager.OnPageChangeListener? = null

    /** The position shown before a data change, while the app handles the change; -1 otherwise. */
    private var positionBeforeChange = -1

    /**
     * A data change moves the pager along with its columns' keys; that is not a page selection,
     * so the listener is not told of it. Until the pager is next moved, or at the latest on the
     * next turn of the main loop, the pager reports the position from before the change; then
     * the listener is told which page is shown.
     */
    @Deprecated("As ViewPager's")
    override fun setOnPageChangeListener(listener: ViewPager.OnPageChangeListener?) {
        pageListener = listener
        super.setOnPageChangeListener(listener?.let { l ->
            object : ViewPager.OnPageChangeListener by l {
                override fun onPageSelected(position: Int) {
                    if (positionBeforeChange < 0) l.onPageSelected(position)
                }
            }
        })
    }

    /** Called by the adapter as a data change begins. */
    internal fun dataChanging() {
        if (positionBeforeChange < 0) positionBeforeChange = super.getCurrentItem()
        post {
            positionBeforeChange = -1
            if ((adapter?.count ?: 0) > 0) pageListener?.onPageSelected(currentItem)
        }
    }

    override fun getCurrentItem() = if (positionBeforeChange >= 0) positionBeforeChange else super.getCurrentItem()

    override fun setCurrentItem(item: Int) {
        positionBeforeChange = -1
        super.setCurrentItem(item)
    }
}
