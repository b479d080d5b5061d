/*
 * Lists folders loaded from KDIFolderVM with an optional text filter. Each row shows the folder's
 * name and its document count. Tapping a row opens FolderDocsActivity with that folder's id. The
 * list is read once at construction and replaced only by updateDocuments.
 */
package com.dallero.blackboard.adapters

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import com.afollestad.sectionedrecyclerview.SectionedViewHolder
import com.dallero.blackboard.R
import com.dallero.blackboard.activities.FolderDocsActivity
import com.dallero.blackboard.model.KDIFolder
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.viewmodel.KDIFolderVM

class ArchiveFolderAdapter(private var textToFilter: String?) : RecyclerView.Adapter<ArchiveFolderAdapter.VH>(){

    /**
     * Rows reuse the save_doc_folder layout. Its radio button is hidden here because this list
     * offers no selection.
     */
    class VH(itemView: View) : SectionedViewHolder(itemView){
        val folderTitleTV : TextView = itemView.findViewById(R.id.folderTitleTV)
        val folderSubtitleTV : TextView = itemView.findViewById(R.id.folderSubtitleTV)
        val folderRadioBtn : RadioButton = itemView.findViewById(R.id.folderRadioBtn)

        init{
            folderRadioBtn.visibility = View.GONE
        }
    }


    private var folders: List<KDIFolder> = KDIFolderVM().getAllFoldersFiltered(textToFilter)

    override fun getItemCount(): Int {
        return folders.count()
    }

    override fun onBindViewHolder(holder: VH, position: Int) {


        val currentFolder = folders[position]

        holder.folderTitleTV.text = currentFolder.name
        // The subtitle is the total_docs string, then a space, then the count. For example, a
        // folder holding 4 documents ends in " 4".
        holder.folderSubtitleTV.text =
                "${holder.itemView.context.getString(R.string.total_docs)} ${currentFolder.documents.count()}"

        holder.itemView.setOnClickListener{
            val intent = Intent(holder.itemView.context, FolderDocsActivity::class.java)
            intent.putExtra(ExtraKeyStrings.FOLDER_ID, currentFolder.id)
            holder.itemView.context.startActivity(intent)
        }
    }

    /**
     * This replaces the list without notifying the RecyclerView, so the caller must notify
     * afterwards or getItemCount and the bound rows will disagree.
     */
    fun updateDocuments(){
        folders = KDIFolderVM().getAllFoldersFiltered(textToFilter)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // Every view type inflates this same layout.
        val layout = R.layout.save_doc_folder
        val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        return VH(v)
    }

}
