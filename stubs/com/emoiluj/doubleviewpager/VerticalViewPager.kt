// Stand-in for the DoubleViewPager library (com.emoiluj.doubleviewpager, not served): a ViewPager
// turned on its side. Each page is moved from its horizontal slot to a vertical one and touch
// events have x and y swapped, so a vertical swipe pages it.
package com.emoiluj.doubleviewpager

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager

class VerticalViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ViewPager(context, attrs) {

    init {
        overScrollMode = View.OVER_SCROLL_NEVER
        setPageTransformer(true) { page, position ->
            // Undo the horizontal offset and put the page above or below instead.
            page.translationX = page.width * -position
            page.translationY = page.height * position
        }
    }

    private fun swapXY(ev: MotionEvent): MotionEvent {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w > 0 && h > 0) ev.setLocation(ev.y / h * w, ev.x / w * h)
        return ev
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val intercepted = super.onInterceptTouchEvent(swapXY(ev))
        swapXY(ev)
        return intercepted
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = super.onTouchEvent(swapXY(ev))

    override fun canScrollHorizontally(direction: Int) = false
}
