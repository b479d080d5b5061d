// Stand-in for the DoubleViewPager library (com.emoiluj.doubleviewpager, not served): the adapter
// of a DoubleViewPager. Each column is a VerticalViewPager over the column's own vertical adapter;
// columns are known by a key, so that after a data change a column keeps its vertical position
// when its key is still there and is dropped when it is gone.
package com.emoiluj.doubleviewpager

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

abstract class DoubleViewPagerAdapter(private val context: Context) : PagerAdapter() {

    private val columns = mutableListOf<VerticalViewPager>()
    private var pager: HorizontalViewPager? = null

    /** The vertical adapter for the column at [position]. */
    protected abstract fun getVerticalAdapter(position: Int): PagerAdapter

    /** The key of the column at [position]. */
    protected abstract fun getKey(position: Int): Any

    /** The position of the column with [key] now, or POSITION_NONE when it is gone. */
    protected abstract fun getPositionOfKey(key: Any): Int

    /** The vertical pager shown for the column at [position], if it has been built. */
    fun getVerticalPager(position: Int): VerticalViewPager? {
        if (position < 0 || position >= count) return null
        val key = getKey(position)
        return columns.firstOrNull { it.tag == key }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val column = VerticalViewPager(context)
        column.id = View.generateViewId()
        column.tag = getKey(position)
        column.adapter = getVerticalAdapter(position)
        container.addView(column)
        columns.add(column)
        pager = container as? HorizontalViewPager
        return column
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
        columns.remove(`object`)
    }

    override fun notifyDataSetChanged() {
        pager?.dataChanging()
        super.notifyDataSetChanged()
    }

    override fun isViewFromObject(view: View, `object`: Any) = view == `object`

    override fun getItemPosition(`object`: Any): Int {
        val column = `object` as VerticalViewPager
        val position = getPositionOfKey(column.tag)
        // A column that stays gets its pages refreshed in place.
        if (position != POSITION_NONE) column.adapter?.notifyDataSetChanged()
        return position
    }
}
