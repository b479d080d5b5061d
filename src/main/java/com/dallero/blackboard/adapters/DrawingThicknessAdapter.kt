/*
 * Lists four fill radii as circles and rings the one equal to currentThickness in white, while the
 * others get a ring in the drawing background color. Taps go to a listener held in the companion
 * object. Passing the tapped position to setNewCurrentThickness updates the selection and rebinds
 * every row.
 */
package com.dallero.blackboard.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.github.pavlospt.CircleView
import com.dallero.blackboard.R

class DrawingThicknessAdapter : RecyclerView.Adapter<DrawingThicknessAdapter.ThicknessViewHolder>() {

    /**
     * Passed straight to setFillRadius, so the dot size of each row follows these values; for
     * example, position 2 draws with .45f.
     */
    private val thicknessSet = arrayOf(.15f,.3f,.45f,.6f)
    var currentThickness = thicknessSet[0]
    fun setNewCurrentThickness(position: Int) {
        currentThickness = thicknessSet[position]
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ThicknessViewHolder, position: Int) {
        holder.circleView.setFillRadius(thicknessSet[position])
        // Exact float equality holds because setNewCurrentThickness copies the value from this
        // same array.
        if (currentThickness == thicknessSet[position]) {
            holder.circleView.setStrokeColor(
                ContextCompat.getColor(holder.circleView.context, android.R.color.white)
            )
        } else {
            holder.circleView.setStrokeColor(
                ContextCompat.getColor(holder.circleView.context, R.color.drawingBgColor)
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThicknessViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.drawing_thickness_item, parent, false)
        return ThicknessViewHolder(view)
    }

    override fun getItemCount(): Int =thicknessSet.size

    companion object {
        /**
         * Shared across instances and must be set before the first tap, or reading it throws.
         */
        lateinit var clickListener: OnThicknessClicked
    }

    fun setOnItemClickListener(clickListener: OnThicknessClicked) {
        Companion.clickListener = clickListener
    }

    interface OnThicknessClicked {
        fun onItemClicked(position: Int, view: View)
    }

    class ThicknessViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        val circleView: CircleView = itemView.findViewById(R.id.thickColorView)

        override fun onClick(v: View) {
            clickListener.onItemClicked(adapterPosition, v)
        }

        init {
            circleView.setOnClickListener(this)
        }
    }
}
