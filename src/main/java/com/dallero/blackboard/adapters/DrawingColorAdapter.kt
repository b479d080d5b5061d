/*
 * Shows a fixed palette of sixteen color resources as circles, outlining the one equal to
 * currentColor in white, and forwards taps to one listener stored in the companion object. A
 * caller reacts to a tap by passing the position to setNewCurrentColor, which rebinds every row.
 * eraseMode also rebinds every row, dimming all circles and turning off their clicks.
 */
package com.dallero.blackboard.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.github.pavlospt.CircleView
import com.dallero.blackboard.R

class DrawingColorAdapter : RecyclerView.Adapter<DrawingColorAdapter.ColorViewHolder>() {

    private var eraseMode = false

    /**
     * Holds a color resource id, not a resolved color int, so it compares directly against
     * COLOR_SET entries.
     */
    var currentColor = COLOR_SET[0]
    /**
     * Position must be within 0..15. The full rebind is needed so the previously selected circle
     * loses its ring.
     */
    fun setNewCurrentColor(position: Int) {
        currentColor = COLOR_SET[position]
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        holder.colorCircleView.setFillColor(
            ContextCompat.getColor(holder.colorCircleView.context, COLOR_SET[position])
        )
        // Unselected circles get a stroke in their own fill color, so only the selected one shows
        // a visible ring.
        if (currentColor == COLOR_SET[position]) {
            holder.colorCircleView.setStrokeColor(
                ContextCompat.getColor(holder.colorCircleView.context, android.R.color.white)
            )
            holder.colorCircleView.setBackgroundColor(1f)
        } else {
            holder.colorCircleView.setStrokeColor(
                ContextCompat.getColor(holder.colorCircleView.context, COLOR_SET[position])
            )
            holder.colorCircleView.setBackgroundColor(0f)
        }

        // While erase mode is on, every circle is not clickable and is drawn at 60 percent
        // opacity.
        holder.colorCircleView.isClickable = !eraseMode
        holder.colorCircleView.alpha = if(eraseMode) 0.6f else 1f
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.drawing_item, parent, false)
        return ColorViewHolder(view)
    }

    override fun getItemCount(): Int = COLOR_SET.size

    companion object {
        val COLOR_SET = arrayOf(
            R.color.drawColor1,
            R.color.drawColor2,
            R.color.drawColor3,
            R.color.drawColor4,
            R.color.drawColor5,
            R.color.drawColor6,
            R.color.drawColor7,
            R.color.drawColor8,
            R.color.drawColor9,
            R.color.drawColor10,
            R.color.drawColor11,
            R.color.drawColor12,
            R.color.drawColor13,
            R.color.drawColor14,
            R.color.drawColor15,
            R.color.drawColor16
        )
        /**
         * Shared by every adapter instance, so the last call to setOnItemClickListener wins. It
         * must be set before the first tap, or reading it throws.
         */
        lateinit var clickListener: OnColorClicked
    }

    fun setOnItemClickListener(clickListener: OnColorClicked) {
        Companion.clickListener = clickListener
    }

    interface OnColorClicked {
        fun onItemClicked(position: Int, view: View)
    }

    fun eraseMode(enable: Boolean) {
        eraseMode = enable
        notifyDataSetChanged()
    }

    class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        val colorCircleView: CircleView = itemView.findViewById(R.id.colorCircleView)

        override fun onClick(v: View) {
            clickListener.onItemClicked(adapterPosition, v)
        }

        init {
            colorCircleView.setOnClickListener(this)
        }
    }
}
