/*
 * Builds the list used to choose where a document is saved: today's still-running calendar events
 * first, then every folder. Event rows and folder rows share one selection through the
 * IFolderSelector methods, so at most one of selectedFolder and selectedEvent is set, and picking
 * one kind clears the other. When editing a document, its associated folder starts out selected.
 * Setting readCalendar clears the events and, if true, reloads them from the calendar provider.
 */
package com.dallero.blackboard.adapters

import android.content.ContentUris
import android.content.Context
import android.provider.CalendarContract
import android.view.LayoutInflater
import android.view.ViewGroup

import com.dallero.blackboard.R
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIEventFolder
import com.dallero.blackboard.model.KDIFolder
import com.dallero.blackboard.viewmodel.KDIFolderVM

import java.util.Calendar
import java.util.Date

internal class SaveDocumentAdapter(
        var context: Context, val currentDocument: KDIDocument) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>(), IFolderSelector {
    var selectedFolder: KDIFolder? = null
    var selectedEvent: KDIEventFolder? = null
    /**
     * Neither the clear nor the reload notifies the adapter, so the caller must refresh the list
     * afterwards.
     */
    var readCalendar: Boolean = false
        set(readCalendar) {
            field = readCalendar
            eventFolders.clear()
            if (readCalendar) loadCalendar()
        }

    private val kdiFolderVm = KDIFolderVM()
    private val eventFolders = ArrayList<KDIEventFolder>()
    private var allFolders = ArrayList<KDIFolder>()

    init {
        // When editing a document we must know if a selected document already has an associated folder
        if (currentDocument.associatedFolderId != "") {
            // The `!!` throws if associatedFolderId is null, because null passes the check against
            // "" above.
            selectedFolder = kdiFolderVm.getFolder(currentDocument.associatedFolderId!!)
        }
        allFolders = kdiFolderVm.getAllFolders()
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        if (holder is VHEventFolder) {
            holder.bind(eventFolders[position])
        } else if (holder is VHFolder) {
            // Folder rows sit after the events, so their index is shifted. With 2 events and 3
            // folders, position 3 gives folderIndex 1.
            val folderIndex = position - eventFolders.size
            holder.bind(allFolders[folderIndex])
        }
    }

    override fun getItemCount(): Int {
        return eventFolders.size + allFolders.size
    }

    override fun getItemViewType(position: Int): Int {
        // Event folders come first, followed by the regular folders
        return if (position < eventFolders.size) {
            TYPE_EVENT_FOLDER
        } else {
            TYPE_ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        if (viewType == TYPE_EVENT_FOLDER) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.save_doc_event_folder, parent, false)
            return VHEventFolder(view, this)
        } else
            if (viewType == TYPE_ITEM) {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.save_doc_folder, parent, false)
                return VHFolder(view, this)
            }

        // Only reached for a view type other than the two that getItemViewType returns.
        throw NotImplementedError()
    }

    override fun select(folder: KDIFolder?) {
        selectedEvent = null
        selectedFolder = folder
        // Redraws every row so that the radio button of the previous choice is cleared as well.
        notifyDataSetChanged()
    }

    override fun select(event: KDIEventFolder?) {
        selectedFolder = null
        selectedEvent = event
        notifyDataSetChanged()
    }

    override fun isSelected(folder: KDIFolder): Boolean {
        return folder == selectedFolder
    }

    override fun isSelected(event: KDIEventFolder): Boolean {
        return event == selectedEvent
    }

    // Load calendar events into adapter
    private fun loadCalendar() {
        val cr = context.contentResolver

        // The desired columns to be bound
        val columns = arrayOf(CalendarContract.Instances.EVENT_ID, CalendarContract.Instances.TITLE,
                CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
                CalendarContract.Instances.DESCRIPTION)
        // Construct the query with the desired date range.
        val builder = CalendarContract.Instances.CONTENT_URI.buildUpon()
        var beginTime = Calendar.getInstance()
        beginTime.apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
        }
        // The Instances URI takes a begin and an end time as path segments. Only the hour and
        // minute are changed, so the window runs from 00:00 to 23:59 today, keeping the current
        // seconds.
        ContentUris.appendId(builder, beginTime.timeInMillis)
        beginTime = Calendar.getInstance()
        beginTime.apply {
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
        }
        ContentUris.appendId(builder, beginTime.timeInMillis)

        // Submit the query
        val result = builder.build()
        // Keeps only instances that end after now, so events that are already over today are left
        // out.
        val selection = CalendarContract.Instances.END + " > ?"
        val args = arrayOf(Calendar.getInstance().timeInMillis.toString())
        val cursor = cr.query(result, columns, selection, args, CalendarContract.Instances.BEGIN + " ASC")
        // A null cursor skips the loop, which leaves eventFolders empty.
        while (cursor != null && cursor.moveToNext()) {
            val eventID = cursor.getString(cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID))
            val title = cursor.getString(cursor.getColumnIndex(CalendarContract.Instances.TITLE))
            var location = cursor.getString(cursor.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION))
            var description = cursor.getString(cursor.getColumnIndex(CalendarContract.Instances.DESCRIPTION))
            val eventBeginLong = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.BEGIN))
            val eventEndLong = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances.END))

            // Rows without a title are dropped. A missing location or description becomes "",
            // which VHEventFolder treats as absent and hides.
            if (title != null) {
                if (location == null) {
                    location = ""
                }
                if (description == null) {
                    description = ""
                }
                val beginDate = Date(eventBeginLong)
                val endDate = Date(eventEndLong)

                eventFolders.add(KDIEventFolder(eventID, title, location, description, beginDate, endDate))
            }
        }
        cursor?.close()
    }

    /**
     * Like the setter, this does not notify the adapter.
     */
    fun updateFolders() {
        allFolders = kdiFolderVm.getAllFolders()
    }

    companion object {

        /**
         * These values only need to differ from each other; getItemViewType and onCreateViewHolder
         * must use the same pair.
         */
        private val TYPE_EVENT_FOLDER = 2
        private val TYPE_ITEM = 3
    }
}
