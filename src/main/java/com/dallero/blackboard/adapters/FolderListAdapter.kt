/*
 * Binds a live Realm query of folders, filtered by the text given at construction, to list rows
 * that show each folder's name and document count. A tap starts FolderDocsActivity with the
 * folder's id and name as extras. A long press opens a popup menu whose delete and rename choices
 * are handed to the IModifyFolder callback. The two true flags ask Realm to update the list
 * automatically as the results change, including when existing rows are modified.
 */
package com.dallero.blackboard.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.TextView
import com.afollestad.sectionedrecyclerview.SectionedViewHolder
import com.dallero.blackboard.R
import com.dallero.blackboard.activities.FolderDocsActivity
import com.dallero.blackboard.activities.IModifyFolder
import com.dallero.blackboard.model.KDIFolder
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.viewmodel.KDIFolderVM
import io.realm.RealmRecyclerViewAdapter

/**
 * textToFilter is read only when the base constructor builds the query, so the filter stays fixed
 * for the adapter's life.
 */
class FolderListAdapter(
    private var textToFilter: String?,
    private val folderModifier: IModifyFolder
) : RealmRecyclerViewAdapter<KDIFolder, FolderListAdapter.VH>(
    KDIFolderVM().getAllFoldersFiltered(textToFilter),
    true,
    true
){
    override fun onBindViewHolder(holder: VH, position: Int) {
        // The non-null assertion throws if getItem yields null for this position.
        val folder = getItem(position)!!
        holder.folderTitleTV.text = folder.name
        // The total_docs string is used as a format pattern and filled with the folder's document
        // count.
        holder.folderSubtitleTV.text = holder.itemView.context.getString(R.string.total_docs).format(folder.documents.size)

        holder.itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                val intent = Intent(holder.itemView.context, FolderDocsActivity::class.java)
                intent.putExtra(ExtraKeyStrings.FOLDER_ID, folder.id)
                intent.putExtra(ExtraKeyStrings.QUERY_TITLE, folder.name)
                holder.itemView.context.startActivity(intent)
            }
        })
        holder.itemView.setOnLongClickListener(object : View.OnLongClickListener{
            override fun onLongClick(view: View): Boolean {
                val menu = PopupMenu(view.context, view)
                menu.inflate(R.menu.folder_list_menu)
                menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener{
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        when(item.itemId) {
                            R.id.folderListDelete -> { folderModifier.deleteFolder(folder) }
                            R.id.folderListRename -> { folderModifier.renameFolder(folder) }
                        }
                        // Returns true for any item, so every menu choice counts as handled.
                        return true
                    }
                })
                menu.show()
                return true
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.save_doc_folder, parent, false)
        return VH(view)
    }

    class VH(itemView: View) : SectionedViewHolder(itemView){
        val folderTitleTV: TextView = itemView.findViewById(R.id.folderTitleTV)
        val folderSubtitleTV: TextView = itemView.findViewById(R.id.folderSubtitleTV)
        val folderRadioBtn: RadioButton = itemView.findViewById(R.id.folderRadioBtn)

        init {
            // The shared row layout carries a radio button that this list hides.
            folderRadioBtn.visibility = View.GONE
        }
    }
}
