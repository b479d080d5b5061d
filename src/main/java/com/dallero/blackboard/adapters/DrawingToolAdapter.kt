/*
 * Shows three tool icons and dims to half opacity every icon except the one whose enum value
 * equals the row position. Taps are forwarded with their position to a listener held in the
 * companion object. The adapter itself never changes currentTool, so the caller assigns it and
 * must notify a change to redraw.
 */
package com.dallero.blackboard.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.recyclerview.widget.RecyclerView
import com.dallero.blackboard.R

class DrawingToolAdapter : RecyclerView.Adapter<DrawingToolAdapter.ToolViewHolder>() {

    /**
     * Each value doubles as the row index, so it must match the order of toolIcons; for example,
     * ERASER(2) is the third icon.
     */
    enum class TOOL(val value: Int) { PENCIL(0), HIGHLIGHTER(1), ERASER(2) }
    var currentTool = TOOL.PENCIL

    private val toolIcons = arrayOf(
        R.drawable.ic_pencil,
        R.drawable.ic_highlighter,
        R.drawable.ic_eraser
    )

    override fun onBindViewHolder(holder: ToolViewHolder, position: Int) {
        holder.toolImageButton.setImageResource(toolIcons[position])
        if(currentTool.value == position){
            holder.toolImageButton.alpha = 1f
        }else{
            holder.toolImageButton.alpha = .5f
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ToolViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.drawing_tool_item, parent, false)
        return ToolViewHolder(view)
    }

    override fun getItemCount(): Int = toolIcons.size

    companion object {
        /**
         * One listener serves all instances. It must be set before any tap, as reading an unset
         * lateinit throws.
         */
        lateinit var clickListener: OnToolClicked
    }

    fun setOnItemClickListener(clickListener: OnToolClicked) {
        Companion.clickListener = clickListener
    }

    interface OnToolClicked {
        fun onItemClicked(position: Int, view: View)
    }

    class ToolViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        val toolImageButton: ImageButton = itemView.findViewById(R.id.toolImageButton)

        override fun onClick(v: View) {
            clickListener.onItemClicked(adapterPosition, v)
        }

        init {
            toolImageButton.setOnClickListener(this)
        }
    }
}
