// Stand-in for the DoubleViewPager library (com.emoiluj.doubleviewpager, not served): a
// horizontal pager of vertical pagers; its adapter is a DoubleViewPagerAdapter.
package com.emoiluj.doubleviewpager

import android.content.Context
import android.util.AttributeSet

class DoubleViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        HorizontalViewPager(context, attrs)
