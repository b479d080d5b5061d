/*
 * Lists the documents of one folder in a RecyclerView, fetched already filtered and sorted from
 * KDIDocumentVM using the adapter's flag, text and folder values. Each row shows a title or a
 * time, an optional coloured flag dot, a page count, a first-page thumbnail and, during
 * multi-selection, a selection number. The host context must be a FolderDocsActivity, whose
 * multiSelectionMode and multiSelectedDoc hold the selection state that rows read and toggle.
 * After changing the filter properties, call updateDocuments and then notify the adapter yourself.
 */
package com.dallero.blackboard.adapters

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.sectionedrecyclerview.SectionedViewHolder
import com.dallero.blackboard.R
import com.dallero.blackboard.activities.DocumentViewerActivity
import com.dallero.blackboard.activities.FolderDocsActivity
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIFlag
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.viewmodel.KDIDocumentVM
import com.squareup.picasso.Picasso
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The filter properties are mutable, but the list only reflects new values after updateDocuments
 * runs.
 */
class FolderDocAdapter(var flagToFilter: KDIFlag?, var textToFilter: String?, var folderId: String) :
    RecyclerView.Adapter<FolderDocAdapter.VH>() {

    /**
     * Each view is looked up once per inflated row; binding dereferences every one with !!, so the
     * layout must contain all five ids.
     */
    class VH(itemView: View) : SectionedViewHolder(itemView) {
        var docImageView: ImageView? = itemView.findViewById(R.id.archiveDocImageView)
        var docTitleTV: TextView? = itemView.findViewById(R.id.archiveDocTitleTV)
        var flagView: View? = itemView.findViewById(R.id.archiveDocFlagView)
        var docPageCountTV: TextView? = itemView.findViewById(R.id.archiveDocPageCountTV)
        var docPageMultiTV: TextView? = itemView.findViewById(R.id.archiveDocMultiCountTV)
    }

    /**
     * Formats a document's date as a 12-hour time with AM/PM, such as "03:05 PM", in the device
     * locale; used as the fallback title.
     */
    private val timeFormatter = SimpleDateFormat("hh:mm a", Locale.getDefault())

    /**
     * The query runs once at construction with the constructor's filter values.
     */
    private var allDocuments: List<KDIDocument> =
            KDIDocumentVM().getFolderDocSorted(flagToFilter, textToFilter, folderId)

    /**
     * Replaces the list without notifying the RecyclerView, so the caller must trigger a redraw.
     */
    fun updateDocuments() {
        allDocuments = KDIDocumentVM().getFolderDocSorted(flagToFilter, textToFilter, folderId)
    }

    override fun getItemCount(): Int {

        return allDocuments.size

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.archive_doc_item, parent, false)
        return VH(view)

    }

    override fun onBindViewHolder(holder: VH, position: Int) {

        val currentDocument = allDocuments[position]
        // Throws ClassCastException if the adapter is hosted anywhere other than
        // FolderDocsActivity.
        val currentActivity = holder.itemView.context as FolderDocsActivity

        if (currentDocument.title != "") {
            holder.docTitleTV!!.text = currentDocument.title
        } else {
            holder.docTitleTV!!.text = timeFormatter.format(currentDocument.documentDate)
        }

        // A flag of -1 means unflagged; any other value is used as an index into KDIFlag.values(),
        // so it must be a valid ordinal.
        if (currentDocument.flag != -1) {

            holder.flagView!!.visibility = View.VISIBLE

            when(KDIFlag.values()[currentDocument.flag]) {
                KDIFlag.BLUE -> holder.flagView!!.setBackgroundResource(R.drawable.circular_flag_blue)
                KDIFlag.ORANGE -> holder.flagView!!.setBackgroundResource(R.drawable.circular_flag_orange)
                KDIFlag.RED -> holder.flagView!!.setBackgroundResource(R.drawable.circular_flag_red)
                KDIFlag.YELLOW -> holder.flagView!!.setBackgroundResource(R.drawable.circular_flag_yellow)
                else -> { }
            }

        } else {

            holder.flagView!!.visibility = View.GONE

        }

        // The count badge appears only for two or more pages. The thumbnail below reads pages[0],
        // so every document needs at least one page.
        if (currentDocument.pages.size > 1) {
            holder.docPageCountTV!!.visibility = View.VISIBLE
            holder.docPageCountTV!!.text = currentDocument.pages.size.toString()
        } else {
            holder.docPageCountTV!!.visibility = View.GONE
        }

        // Thumbnail of the first page, cropped to 100x120 dp
        Picasso.with(holder.itemView.context).load(File(currentDocument.pages[0].combinedImagePath))
                .resize(
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100F, holder.itemView.resources.displayMetrics).toInt(),
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120F, holder.itemView.resources.displayMetrics).toInt()
                )
                .centerCrop()
                .into(holder.docImageView!!)

        // The badge shows the document's 1-based position in selection order; the third document
        // selected shows "3".
        if (currentActivity.multiSelectionMode) {
            if (currentActivity.multiSelectedDoc.contains(currentDocument)) {
                holder.docPageMultiTV!!.visibility = View.VISIBLE
                holder.docPageMultiTV!!.text = (currentActivity.multiSelectedDoc.indexOf(
                        currentDocument) + 1).toString()
            } else {
                holder.docPageMultiTV!!.visibility = View.GONE
            }
        } else {
            holder.docPageMultiTV!!.visibility = View.GONE
        }

        // The listener captures the document bound at this moment; rebinding the row replaces it.
        holder.itemView.setOnClickListener {

            if (currentActivity.multiSelectionMode) {

                if (currentActivity.multiSelectedDoc.contains(currentDocument)) {
                    currentActivity.multiSelectedDoc.remove(currentDocument)
                } else {
                    currentActivity.multiSelectedDoc.add(currentDocument)
                }

                // Redraws all rows because removing one document shifts the numbers shown on every
                // document selected after it.
                this.notifyDataSetChanged()

            } else {

                val launchDocIntent = Intent(holder.itemView.context, DocumentViewerActivity::class.java)
                launchDocIntent.putExtra(ExtraKeyStrings.DOCUMENT_ID, currentDocument.id)
                launchDocIntent.putExtra(ExtraKeyStrings.FOLDER_ID, folderId)
                // The flag travels as its ordinal and the text only when set, so the viewer can
                // rebuild the same filtered folder list.
                if (flagToFilter != null) { launchDocIntent.putExtra(ExtraKeyStrings.FLAG_TO_FILTER, flagToFilter!!.ordinal) }
                if (textToFilter != null) { launchDocIntent.putExtra(ExtraKeyStrings.TEXT_TO_FILTER, textToFilter!!) }
                holder.itemView.context.startActivity(launchDocIntent)

            }
        }

    }

}
