/*
 * Supplies a list widget with one filled circle per entry of DrawingColorAdapter.COLOR_SET, where
 * getCount, getItem and getView all index that same array, so a position maps to one color
 * resource.
 */
package com.dallero.blackboard.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.core.content.ContextCompat
import com.github.pavlospt.CircleView

/**
 * Features a list of color views with the colors specified in DrawingColorAdapter.COLOR_SET
 */
class ColorListAdapter : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // COLOR_SET holds color resource ids, resolved to an ARGB value here; a new CircleView is
        // built on every call, with convertView never reused.
        val color = ContextCompat.getColor(parent.context, DrawingColorAdapter.COLOR_SET[position])
        val circleView = CircleView(parent.context)

        circleView.setTitleText("")
        circleView.setSubtitleText("")
        circleView.fillColor = color
        circleView.setTitleColor(color)
        circleView.setSubtitleColor(color)
        circleView.setStrokeColor(color)
        circleView.setBackgroundColor(color)
        // The last call wins, so the view background ends up 0, fully transparent, and only the
        // circle shows color.
        circleView.setBackgroundColor(0)
        return circleView
    }

    override fun getItem(position: Int): Any {
        // Returns the color resource id, not the resolved color value.
        return DrawingColorAdapter.COLOR_SET[position]
    }

    override fun getCount(): Int {
        return DrawingColorAdapter.COLOR_SET.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
