/*
 * Shows the documents that KDIDocumentVM's getABCSortedDocsFiltered returns for the given flag and
 * text filters, as thumbnail cards inside an ArchiveActivity. The list is loaded when the adapter
 * is built and reloaded only when updateDocuments is called. Binding reads the host activity's
 * multiSelectionMode and multiSelectedDoc. A tap therefore either toggles the card in that
 * selection and redraws the list, or opens DocumentViewerActivity with the same filters.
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
import com.dallero.blackboard.activities.ArchiveActivity
import com.dallero.blackboard.activities.DocumentViewerActivity
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIFlag
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.viewmodel.KDIDocumentVM
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

class ArchiveABCAdapter(private var flagToFilter: KDIFlag?, private var textToFilter: String?) : RecyclerView.Adapter<ArchiveABCAdapter.VH>() {

	/**
	 * Either filter may be null and is passed to the view model unchanged.
	 */
	private var allDocuments: List<KDIDocument> = KDIDocumentVM().getABCSortedDocsFiltered(flagToFilter, textToFilter)
	/**
	 * Uses a 12-hour clock with an AM/PM marker in the device locale, and only as the fallback
	 * title.
	 */
	private val timeFormatter: SimpleDateFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())

	/**
	 * Replaces only the backing list and sends no change notification, so the caller must refresh
	 * the RecyclerView afterwards.
	 */
	fun updateDocuments() {
		allDocuments = KDIDocumentVM().getABCSortedDocsFiltered(flagToFilter, textToFilter)
	}

	/**
	 * The views are nullable, but onBindViewHolder dereferences each with !!, so archive_doc_item
	 * must contain all five ids.
	 */
	class VH(itemView: View) : SectionedViewHolder(itemView) {
		var docImageView: ImageView? = itemView.findViewById<RoundedImageView>(R.id.archiveDocImageView)
		var docTitleTV: TextView? = itemView.findViewById(R.id.archiveDocTitleTV)
		var flagView: View? = itemView.findViewById(R.id.archiveDocFlagView)
		var docPageCountTV: TextView? = itemView.findViewById(R.id.archiveDocPageCountTV)
		var docPageMultiTV: TextView? = itemView.findViewById(R.id.archiveDocMultiCountTV)
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
		val v = LayoutInflater.from(parent.context).inflate(R.layout.archive_doc_item, parent, false)
		return VH(v)
	}

	override fun onBindViewHolder(holder: VH, position: Int) {
		val currentDocument = allDocuments[position]
		// Throws ClassCastException unless the item view's context is an ArchiveActivity.
		val currentActivity = holder.itemView.context as ArchiveActivity
		// An empty title falls back to the document's time. For example, a document dated 14:05
		// shows "02:05 PM" in an English locale.
		if(currentDocument.title != "") holder.docTitleTV!!.text = currentDocument.title else holder.docTitleTV!!.text = this.timeFormatter.format(currentDocument.documentDate)

		when {
			// A value of -1 means no flag. Any other value indexes KDIFlag.values(), so it must be
			// a valid ordinal.
			currentDocument.flag != -1 -> {
				holder.flagView!!.visibility = View.VISIBLE
				when (KDIFlag.values()[currentDocument.flag]) {
					KDIFlag.BLUE -> holder.flagView!!.setBackgroundResource(R.drawable.circular_flag_blue)
					KDIFlag.ORANGE -> holder.flagView!!.setBackgroundResource(R.drawable.circular_flag_orange)
					KDIFlag.YELLOW -> holder.flagView!!.setBackgroundResource(R.drawable.circular_flag_yellow)
					KDIFlag.RED -> holder.flagView!!.setBackgroundResource(R.drawable.circular_flag_red)
					else -> { }
				}
			}
			else -> holder.flagView!!.visibility = View.GONE
		}

		// The count badge appears only for multi-page documents, showing "3" for a three-page
		// document.
		if(currentDocument.pages.size > 1) {
			holder.docPageCountTV!!.visibility = View.VISIBLE
			holder.docPageCountTV!!.text = currentDocument.pages.size.toString()
		} else {
			holder.docPageCountTV!!.visibility = View.GONE
		}

		// The thumbnail comes from the first page's combined image, so pages must be non-empty
		// with a non-null first entry. It is resized to 100x120 dp in pixels (200x240 px at
		// density 2.0) and then centre-cropped.
		Picasso.with(holder.itemView.context)
				.load(File(currentDocument.pages[0]!!.combinedImagePath))
				.resize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0f, holder.itemView.resources.displayMetrics).toInt(), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120.0f, holder.itemView.resources.displayMetrics).toInt())
				.centerCrop()
				.into(holder.docImageView!!)

		// The badge shows the 1-based position in selection order, so the second document selected
		// shows "2".
		if(currentActivity.multiSelectionMode) {
			if(currentActivity.multiSelectedDoc.contains(currentDocument)) {
				holder.docPageMultiTV!!.visibility = View.VISIBLE
				holder.docPageMultiTV!!.text = (currentActivity.multiSelectedDoc.indexOf(currentDocument) + 1).toString()
			} else {
				holder.docPageMultiTV!!.visibility = View.GONE
			}
		} else {
			holder.docPageMultiTV!!.visibility = View.GONE
		}

		// The listener captures this bind's document and activity, and each rebind replaces it.
		holder.itemView.setOnClickListener {
			if(currentActivity.multiSelectionMode) {
				if(currentActivity.multiSelectedDoc.contains(currentDocument)) {
					currentActivity.multiSelectedDoc.remove(currentDocument)
				} else {
					currentActivity.multiSelectedDoc.add(currentDocument)
				}
				// The whole list is rebound because removing one selection shifts the numbers of
				// all later selected items.
				notifyDataSetChanged()
			} else {
				val intent = Intent(holder.itemView.context, DocumentViewerActivity::class.java)
				intent.putExtra(ExtraKeyStrings.DOCUMENT_ID, currentDocument.id)
				intent.putExtra(ExtraKeyStrings.FROM_ABC, true)
				// Each filter is forwarded only when non-null, the flag as its ordinal, so the
				// viewer receives the same filter context.
				flagToFilter?.apply { intent.putExtra(ExtraKeyStrings.FLAG_TO_FILTER, flagToFilter!!.ordinal) }
				textToFilter?.apply { intent.putExtra(ExtraKeyStrings.TEXT_TO_FILTER, textToFilter!!) }
				holder.itemView.context.startActivity(intent)
			}
		}
	}

	override fun getItemCount(): Int {
		return allDocuments.size
	}

}
