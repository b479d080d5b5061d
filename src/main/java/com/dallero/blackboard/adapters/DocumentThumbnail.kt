package com.dallero.blackboard.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter
import com.afollestad.sectionedrecyclerview.SectionedViewHolder
import com.dallero.blackboard.R
import com.dallero.blackboard.views.DocTitleView
import com.makeramen.roundedimageview.RoundedImageView

/**
 *
 * Convenience class that defines header and thumbnail views for different implementations of the
 * ArchiveAdapter class
 */
class DocumentThumbnail : SectionedRecyclerViewAdapter<DocumentThumbnail.Holder>() {

    /**
     * Constructing this class always throws, as does every override below; only the nested Holder
     * is meant to be used.
     */
    init {
        throw java.lang.Exception("Not for use")
    }

    /**
     *
     * Holder for document thumbnail and header views
     *
     * @param viewType If viewType is VIEW_TYPE_HEADER, the holder looks up the header views. For
     * any other value (default VIEW_TYPE_ITEM), it looks up the document thumbnail views.
     */
    class Holder(itemView: View, viewType: Int = VIEW_TYPE_ITEM) : SectionedViewHolder(itemView) {
        /**
         * All fields are nullable because each holder looks up only the header group or only the
         * thumbnail group; the other group stays null.
         */
        var headerDayTV: TextView? = null
        var headerDateTV: TextView? = null
        var docImageView: ImageView? = null
        var docTitleTV: TextView? = null
        var flagView: View? = null
        var docPageCountTV: TextView? = null
        var docPageMultiTV: TextView? = null

        init {
            // Any viewType except VIEW_TYPE_HEADER takes this branch, including the default
            // VIEW_TYPE_ITEM.
            if (viewType != VIEW_TYPE_HEADER) {
                // findViewById returns null when the layout lacks the id, and callers dereference
                // these fields with !!.
                docImageView = itemView.findViewById<RoundedImageView>(R.id.archiveDocImageView)
                docTitleTV = itemView.findViewById<DocTitleView>(R.id.archiveDocTitleTV)
                flagView = itemView.findViewById(R.id.archiveDocFlagView)
                docPageCountTV = itemView.findViewById(R.id.archiveDocPageCountTV)
                docPageMultiTV = itemView.findViewById(R.id.archiveDocMultiCountTV)

            } else if (viewType == VIEW_TYPE_HEADER) {
                // Header views are looked up only for VIEW_TYPE_HEADER.
                headerDayTV = itemView.findViewById(R.id.archiveHeaderDay)
                headerDateTV = itemView.findViewById(R.id.archiveHeaderDate)
            }
        }
    }

    override fun onBindHeaderViewHolder(holder: Holder, section: Int, expanded: Boolean) {
        throw Exception("Not for use")
    }

    override fun getSectionCount(): Int {
        throw Exception("Not for use")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        throw Exception("Not for use")
    }

    override fun getItemCount(section: Int): Int {
        throw Exception("Not for use")
    }

    override fun onBindViewHolder(holder: Holder, section: Int, relativePosition: Int, absolutePosition: Int) {
        throw Exception("Not for use")
    }

    override fun onBindFooterViewHolder(holder: Holder, section: Int) {
        throw Exception("Not for use")
    }
}
