/*
 * Shows one folder as a selectable row with its name and document count. The radio button reflects
 * the IFolderSelector, and a tap toggles the folder in or out of the selection.
 */
package com.dallero.blackboard.adapters

import android.view.View
import android.widget.RadioButton
import android.widget.TextView

import com.dallero.blackboard.R
import com.dallero.blackboard.model.KDIFolder

internal class VHFolder(itemView: View, private val adapter: IFolderSelector) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
    var titleTextView = itemView.findViewById<TextView>(R.id.folderTitleTV)
    var subTitleTextView = itemView.findViewById<TextView>(R.id.folderSubtitleTV)
    var radioButton = itemView.findViewById<RadioButton>(R.id.folderRadioBtn)

    fun bind(folder: KDIFolder) {
        titleTextView.setText(folder.name, TextView.BufferType.EDITABLE)

        // The total_docs string is filled with the folder's document count, so a folder holding 3
        // documents shows 3.
        subTitleTextView.setText(String.format(subTitleTextView.context.getString(R.string.total_docs),
                folder.documents.size), TextView.BufferType.EDITABLE)

        radioButton.isChecked = adapter.isSelected(folder)
        itemView.setOnClickListener {
            // Selecting the folder that is already chosen passes null, which deselects it.
            adapter.select(if (adapter.isSelected(folder)) null else folder)
        }
    }

    init {
        // Touches fall through to the row, so the button only displays the selector's state.
        radioButton.isClickable = false
    }
}
