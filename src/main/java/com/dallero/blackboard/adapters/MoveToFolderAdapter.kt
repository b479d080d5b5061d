/*
 * Shows every folder as a plain row and turns a tap into the result of the hosting
 * MoveToFolderActivity, which then closes. The folder list is read from a new KDIFolderVM when the
 * adapter is built and again on updateFolders. Each row's click handler captures its own folder,
 * so the returned id always matches the tapped row.
 */
package com.dallero.blackboard.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import com.afollestad.sectionedrecyclerview.SectionedViewHolder
import com.dallero.blackboard.R
import com.dallero.blackboard.activities.MoveToFolderActivity
import com.dallero.blackboard.model.KDIFolder
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.viewmodel.KDIFolderVM

internal class MoveToFolderAdapter : androidx.recyclerview.widget.RecyclerView.Adapter<MoveToFolderAdapter.VH>() {
    /**
     * Snapshot of the folders; onBindViewHolder and getItemCount both read it, so replacing it
     * changes the list only after the adapter is notified.
     */
    private var folders: ArrayList<KDIFolder> = KDIFolderVM().getAllFolders()

    override fun onBindViewHolder(holder: VH, position: Int) {
        val folder = folders[position]
        holder.folderTitleTV.text = folder.name
        holder.folderSubtitleTV.text = String.format(holder.itemView.context.getString(R.string.total_docs),
                folders[position].documents.size)
        // The listener is set on every bind, so a recycled row always reports the folder it shows
        // now.
        holder.itemView.setOnClickListener {
            val resultData = Intent()
            resultData.putExtra(ExtraKeyStrings.FOLDER_ID, folder.id)
            (holder.itemView.context as MoveToFolderActivity).setResult(Activity.RESULT_OK, resultData)
            (holder.itemView.context as MoveToFolderActivity).finish()
        }
    }

    override fun getItemCount(): Int {
        return folders.size
    }

    /**
     * Swaps in a fresh folder list but does not notify the adapter, so the caller must do that for
     * the rows to redraw.
     */
    fun updateFolders() {
        folders = KDIFolderVM().getAllFolders()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.save_doc_folder, parent, false)
        return VH(view)
    }

    internal class VH(itemView: View) : SectionedViewHolder(itemView) {
        var folderTitleTV = itemView.findViewById<TextView>(R.id.folderTitleTV)
        var folderSubtitleTV = itemView.findViewById<TextView>(R.id.folderSubtitleTV)
        var folderRadioBtn = itemView.findViewById<RadioButton>(R.id.folderRadioBtn)

        init {
            // The shared save_doc_folder layout has a radio button, which is hidden here because a
            // tap chooses the folder at once.
            folderRadioBtn.visibility = View.GONE
        }
    }
}
