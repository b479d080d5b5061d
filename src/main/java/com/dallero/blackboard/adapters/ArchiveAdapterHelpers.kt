package com.dallero.blackboard.adapters

import android.content.Intent
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.View
import com.dallero.blackboard.R
import com.dallero.blackboard.activities.DocumentViewerActivity
import com.dallero.blackboard.activities.IMultiSelector
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIFlag
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.viewmodel.DocQuery
import com.squareup.picasso.Picasso
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Defines helper methods shared by the archive adapters.
 */
object ArchiveAdapterHelpers {

    private fun timeFormatter() = SimpleDateFormat("hh:mm a", Locale.getDefault())

    /**
     *
     * Static convenience method for binding a holder for a document
     *
     * @param holder The document thumbnail holder
     * @param currentDocument The document
     * @param notifyDataSetChanged Called to refresh the archive after a selection changes
     * @param query The query that results in this particular set of thumbnails
     * @param fromTab If not null, passed to the document viewer as a boolean extra under this key
     * @param selector Provides methods for deciding whether selections can be made and for selecting
     */
    fun bindDocThumbnailHolder(holder: DocumentThumbnail.Holder,
                               currentDocument: KDIDocument,
                               notifyDataSetChanged: () -> Unit,
                               query: DocQuery,
                               fromTab: String?,
                               selector: IMultiSelector) {


        // The holder must have been built for a thumbnail view type (anything but
        // VIEW_TYPE_HEADER); otherwise these fields stay null and the !! here and below throws.
        val docTitleTV = holder.docTitleTV!!
        // Format and set title...
        docTitleTV.text = currentDocument.title



        // Format and set Flag...
        if (currentDocument.flag != -1) {
            val flagView = holder.flagView!!
            flagView.visibility = View.VISIBLE
            // The flag is used as an ordinal into KDIFlag.values(), so any value other than -1
            // must be a valid index or this throws.
            when (KDIFlag.values()[currentDocument.flag]) {
                KDIFlag.RED -> flagView.setBackgroundResource(R.drawable.circular_flag_red)
                KDIFlag.BLUE -> flagView.setBackgroundResource(R.drawable.circular_flag_blue)
                KDIFlag.ORANGE -> flagView.setBackgroundResource(R.drawable.circular_flag_orange)
                KDIFlag.YELLOW -> flagView.setBackgroundResource(R.drawable.circular_flag_yellow)
                else -> {}
            }
        } else holder.flagView!!.visibility = View.GONE

        // Do page count stuff
        if (currentDocument.pages.size > 1) {
            val docPageCountTV = holder.docPageCountTV!!
            docPageCountTV.visibility = View.VISIBLE
            var pagecount = currentDocument.pages.size.toString()
            // Pads single-digit counts to two characters, e.g. 5 becomes "5 ", while 12 stays
            // "12".
            if (pagecount.length < 2) pagecount = "$pagecount "
            docPageCountTV.text = pagecount

        } else holder.docPageCountTV!!.visibility = View.GONE


        // Load the first page's combined image as the thumbnail...

        // The path is resolved against the app's external files directory. A document without
        // pages loads no file, which clears the image a recycled holder still shows.
        val holderImage = Picasso.with(holder.itemView.context)
                .load(currentDocument.pages.firstOrNull()?.let { File(holder.itemView.context.getExternalFilesDir(null), it.combinedImagePath) })

        // Converts 100dp by 120dp to pixels at the current density, e.g. 200 by 240 at density
        // 2.0.
        val px100 = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 100f, holder.itemView.resources.displayMetrics).toInt()
        val px120 = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 120f, holder.itemView.resources.displayMetrics).toInt()


        // Picasso requires resize before centerCrop; without it, into() fails.
        holderImage.resize(px100, px120).centerCrop().into(holder.docImageView!!)


        if (selector.multiSelectionMode)
            if (selector.multiSelectedDoc.contains(currentDocument)) {
                val docPageMultiTV = holder.docPageMultiTV!!
                docPageMultiTV.visibility = View.VISIBLE
                // The badge shows the 1-based selection order, so the first selected document
                // shows "1".
                val posInResults = selector.multiSelectedDoc.indexOf(currentDocument) + 1
                docPageMultiTV.text = posInResults.toString()
            } else holder.docPageMultiTV!!.visibility = View.GONE
        else holder.docPageMultiTV!!.visibility = View.GONE

        // Respond to both single click and click-and-hold
        holder.itemView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // In multi-select mode a tap goes to the selector and redraws the list; otherwise
                // it opens the viewer for this document.
                if (selector.multiSelectionMode) {
                    selector.selectDocument(currentDocument)
                    notifyDataSetChanged()
                } else {
                    val intent = Intent(holder.itemView.context, DocumentViewerActivity::class.java)
                    intent.putExtra(ExtraKeyStrings.DOCUMENT_ID, currentDocument.id)
                    intent.putExtra(ExtraKeyStrings.DOC_QUERY, query)
                    // The caller's key is sent as a boolean extra only when one is given.
                    if (fromTab != null) intent.putExtra(fromTab, true)
                    holder.itemView.context.startActivity(intent)
                }
            }
        })
        holder.itemView.setOnLongClickListener(object: View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                selector.setMultiSelectMode(false)
                selector.selectDocument(currentDocument)
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                notifyDataSetChanged()
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true
            }
        })
    }

}
