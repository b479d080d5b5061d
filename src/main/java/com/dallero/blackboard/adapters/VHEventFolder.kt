/*
 * Shows one calendar event as a selectable row with its title, start date and time, and optional
 * description and location. The row's radio button mirrors the owning IFolderSelector, and a tap
 * on the row toggles this event in or out of that selector.
 */
package com.dallero.blackboard.adapters

import android.view.View
import android.widget.RadioButton
import android.widget.TextView

import com.dallero.blackboard.R
import com.dallero.blackboard.model.KDIEventFolder

import java.text.SimpleDateFormat
import java.util.Locale

internal class VHEventFolder(itemView: View, private val adapter: IFolderSelector) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
    var titleTextView = itemView.findViewById<TextView>(R.id.eventFolderTitleTV)
    var subTitleTextView = itemView.findViewById<TextView>(R.id.eventFolderSubtitleTV)
    var noteTextView = itemView.findViewById<TextView>(R.id.eventFolderNoteTV)
    var locationTextView = itemView.findViewById<TextView>(R.id.eventFolderLocationTV)
    var radioButton = itemView.findViewById<RadioButton>(R.id.eventFolderRadioBtn)
    /**
     * Formats the event start as full month name, day, year and 12-hour time in the device locale.
     */
    private val dateFormat = SimpleDateFormat("MMMM dd yyyy h:mma", Locale.getDefault())
    fun bind(event: KDIEventFolder) {

        titleTextView.setText(event.eventName, TextView.BufferType.EDITABLE)
        // Visibility is set in both branches because a recycled holder may still hide the view
        // from an earlier event.
        if (event.eventDescription == "") {
            noteTextView.visibility = View.GONE
        } else {
            noteTextView.visibility = View.VISIBLE
            noteTextView.setText(event.eventDescription, TextView.BufferType.EDITABLE)
        }

        if (event.eventLocation == "") {
            locationTextView.visibility = View.GONE
        } else {
            locationTextView.visibility = View.VISIBLE
            locationTextView.setText(event.eventLocation, TextView.BufferType.EDITABLE)
        }
        subTitleTextView.setText(dateFormat.format(event.eventBeginDate), TextView.BufferType.EDITABLE)

        radioButton.isChecked = adapter.isSelected(event)
        itemView.setOnClickListener {
            // Tapping the event that is already selected passes null, which clears the selection.
            adapter.select(if (adapter.isSelected(event)) null else event)
        }
    }

    init {
        // The button ignores touches, so taps reach the row listener and the selector stays the
        // only source of its state.
        radioButton.isClickable = false
    }
}
