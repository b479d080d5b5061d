/*
 * Shows archived documents in a list grouped by date. Each KDISortedDocument is one section: its
 * date becomes the header and its documents become the rows. The list is loaded once at
 * construction from KDISortedDocumentVM, using the flag and text filters. It is reloaded only when
 * updateDocuments is called. Row binding reads multi-selection state from the hosting
 * ArchiveActivity. Tapping a row either toggles its selection and redraws, or opens
 * DocumentViewerActivity with the document id and the active filters.
 */
package com.dallero.blackboard.adapters

import android.content.Intent
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter
import com.afollestad.sectionedrecyclerview.SectionedViewHolder
import com.dallero.blackboard.R
import com.dallero.blackboard.activities.ArchiveActivity
import com.dallero.blackboard.activities.DocumentViewerActivity
import com.dallero.blackboard.model.KDIFlag
import com.dallero.blackboard.model.KDISortedDocument
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.viewmodel.KDISortedDocumentVM
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class ArchiveDateAdapter(private var flagToFilter: KDIFlag?, private var textToFilter: String?) : SectionedRecyclerViewAdapter<ArchiveDateAdapter.VH>(){

    /**
     * One holder class serves both headers and rows, but it looks up only the views for its own
     * view type. The rest stay null, so header binding must not touch row fields and row binding
     * must not touch header fields.
     */
    class VH(itemView:View, viewType: Int) : SectionedViewHolder(itemView){
        var headerDayTV : TextView? = null
        var headerDateTV : TextView? = null
        var docImageView : ImageView? = null
        var docTitleTV : TextView? = null
        var flagView : View? = null
        var docPageCountTV : TextView? = null
        var docPageMultiTV : TextView? = null

        init {
            if(viewType == VIEW_TYPE_HEADER){
                headerDayTV = itemView.findViewById(R.id.archiveHeaderDay)
                headerDateTV = itemView.findViewById(R.id.archiveHeaderDate)
            } else {
                docImageView = itemView.findViewById<RoundedImageView>(R.id.archiveDocImageView)
                docTitleTV = itemView.findViewById(R.id.archiveDocTitleTV)
                flagView = itemView.findViewById(R.id.archiveDocFlagView)
                docPageCountTV = itemView.findViewById(R.id.archiveDocPageCountTV)
                docPageMultiTV = itemView.findViewById(R.id.archiveDocMultiCountTV)
            }
        }
    }

    /**
     * These formatters take the default locale once, when the adapter is built, and keep it for
     * the adapter's lifetime.
     */
    private val dayFormatter: SimpleDateFormat = SimpleDateFormat("EEEE", Locale.getDefault())
    private val dateFormatter: SimpleDateFormat = SimpleDateFormat("MMMM dd", Locale.getDefault())
    private val timeFormatter: SimpleDateFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())

    private var sortedDocuments: List<KDISortedDocument> = KDISortedDocumentVM().getFilteredSortedDocuments(flagToFilter, textToFilter)

    /**
     * This swaps the list without notifying the RecyclerView, so callers must notify afterwards to
     * keep the section and item counts consistent with the rows already bound.
     */
    fun updateDocuments(){
        sortedDocuments = KDISortedDocumentVM().getFilteredSortedDocuments(flagToFilter, textToFilter)
    }

    /**
     * The section index comes from getSectionCount, so it is always within sortedDocuments.
     */
    override fun getItemCount(section: Int): Int {
        return sortedDocuments[section].documents.count()
    }

    override fun getSectionCount(): Int {
        return sortedDocuments.count()
    }

    override fun onBindFooterViewHolder(holder: VH?, section: Int) {
    }

    override fun onBindHeaderViewHolder(holder: VH, section: Int, expanded: Boolean) {
        holder.headerDayTV!!.text = dayFormatter.format(sortedDocuments[section].date)
        holder.headerDateTV!!.text = dateFormatter.format(sortedDocuments[section].date)
    }

    override fun onBindViewHolder(holder: VH, section: Int, relativePosition: Int, absolutePosition: Int) {
        // Entries in the documents list are nullable, and a null entry throws here.
        val currentDocument = sortedDocuments[section].documents[relativePosition]!!
        // This cast throws a ClassCastException if the list is hosted by any activity other than
        // ArchiveActivity.
        val currentActivity = holder.itemView.context as ArchiveActivity

        // A document with an empty title shows its capture time instead, formatted like "03:45
        // PM".
        if(currentDocument.title != ""){
            holder.docTitleTV!!.text = currentDocument.title
        } else {
            holder.docTitleTV!!.text = timeFormatter.format(currentDocument.documentDate)
        }

        // A flag of -1 means no flag. Any other value is used as an index into KDIFlag.values(),
        // so a value outside that range throws.
        if (currentDocument.flag != -1){
            holder.flagView!!.visibility = View.VISIBLE
            when(KDIFlag.values()[currentDocument.flag]) {
                KDIFlag.RED -> holder.flagView!!.setBackgroundResource(R.drawable.circular_flag_red)
                KDIFlag.BLUE -> holder.flagView!!.setBackgroundResource(R.drawable.circular_flag_blue)
                KDIFlag.ORANGE -> holder.flagView!!.setBackgroundResource(R.drawable.circular_flag_orange)
                KDIFlag.YELLOW -> holder.flagView!!.setBackgroundResource(R.drawable.circular_flag_yellow)
                else ->{}
            }
        } else {
            holder.flagView!!.visibility = View.GONE
        }

        // The page badge appears only for documents with more than one page. For example, a 3-page
        // document shows "3", and a single-page document hides the badge.
        if (currentDocument.pages.count() > 1) {
            holder.docPageCountTV!!.visibility = View.VISIBLE
            holder.docPageCountTV!!.text = currentDocument.pages.count().toString()
        } else {
            holder.docPageCountTV!!.visibility = View.GONE
        }

        val picasso: Picasso = Picasso.with(holder.itemView.context)
        // The first page must exist. Its image is scaled to 100×120 dp converted to pixels, then
        // centre-cropped. At a density of 2.0 that gives 200×240 px.
        picasso.load(File(currentDocument.pages[0]!!.combinedImagePath))
                .resize(
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, holder.itemView.resources.displayMetrics).toInt(),
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, holder.itemView.resources.displayMetrics).toInt()
                )
                .centerCrop()
                .into(holder.docImageView!!)

        // The badge shows the document's 1-based position in multiSelectedDoc, so the second
        // selected document shows "2".
        if(currentActivity.multiSelectionMode){
            if(currentDocument in currentActivity.multiSelectedDoc){
                holder.docPageMultiTV!!.visibility = View.VISIBLE
                holder.docPageMultiTV!!.text = (currentActivity.multiSelectedDoc.indexOf(currentDocument) + 1).toString()
            } else {
                holder.docPageMultiTV!!.visibility = View.GONE
            }
        } else {
            holder.docPageMultiTV!!.visibility = View.GONE
        }

        // The listener captures this bind's document and activity. Rebinding the holder replaces
        // the listener.
        holder.itemView.setOnClickListener{
            if(currentActivity.multiSelectionMode){
                if (currentDocument in currentActivity.multiSelectedDoc){
                    currentActivity.multiSelectedDoc.remove(currentDocument)
                } else {
                    currentActivity.multiSelectedDoc.add(currentDocument)
                }
                // A full refresh is needed because removing one selection shifts the order number
                // of every document selected after it.
                notifyDataSetChanged()
            } else {
                val intent = Intent(holder.itemView.context, DocumentViewerActivity::class.java)
                intent.putExtra(ExtraKeyStrings.DOCUMENT_ID, currentDocument.id)
                // The flag filter is forwarded as its ordinal, and only when a flag is set. The
                // text filter is likewise forwarded only when it is set.
                flagToFilter?.let{
                    intent.putExtra(ExtraKeyStrings.FLAG_TO_FILTER, it.ordinal)
                }
                textToFilter?.let {
                    intent.putExtra(ExtraKeyStrings.TEXT_TO_FILTER, it)
                }

                holder.itemView.context.startActivity(intent)
            }
        }
    }

    /**
     * Only the header and item view types have layouts. Any other view type leaves layout null,
     * and the `!!` below then throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val layout = when(viewType){
            VIEW_TYPE_HEADER -> R.layout.archive_date_header
            VIEW_TYPE_ITEM   -> R.layout.archive_doc_item
            else             -> null
        }
        //.. view the viewtype and return the layout resource id

        val v = LayoutInflater.from(parent.context).inflate(layout!!, parent, false)

        // The view type is passed through so that the holder looks up the views matching the
        // inflated layout.
        return VH(v, viewType)
    }

}
