/*
 * Lists archived documents in a sectioned RecyclerView, one header per day and one row per
 * document from that day. Section i always refers to query.days()[i], and its rows come from
 * query.documentsFromDay(i); counts and bindings read the query on every call rather than a cached
 * copy. Live updates need startLiveUpdates, which attaches a Realm change listener to the current
 * day results and re-fetches them whenever query.onChange emits; stopLiveUpdates detaches both and
 * is meant to follow it.
 */
package com.dallero.blackboard.adapters

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter
import com.dallero.blackboard.R
import com.dallero.blackboard.activities.IMultiSelector
import com.dallero.blackboard.model.KDISortedDocument
import com.dallero.blackboard.viewmodel.DocQuery
import io.reactivex.disposables.Disposable
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults
import java.text.SimpleDateFormat
import java.util.Locale

class ArchiveAdapter(
    private val query: DocQuery,
    private val fragment: IMultiSelector
) : SectionedRecyclerViewAdapter<DocumentThumbnail.Holder>() {
    private val THE_TAG = "ArchiveAdapter"

    private var handler: Disposable? = null
    /**
     * Full weekday name and month-plus-day formats, using the device locale as read when the
     * adapter is built.
     */
    private val dayFormatter = SimpleDateFormat("EEEE", Locale.getDefault())
    private val dateFormatter = SimpleDateFormat("MMMM dd", Locale.getDefault())

    init {
        // Stable ids let RecyclerView match views to documents across notifyDataSetChanged;
        // getItemId supplies them.
        setHasStableIds(true)
    }

    /**
     * Starts as the current day results with no listener attached; only updateData attaches one.
     */
    private var adapterData = query.days()

    private val listener = OrderedRealmCollectionChangeListener<RealmResults<KDISortedDocument>> { _, _ ->
        // The change set counts day sections, not the adapter's flat header and document rows, and
        // a changed day may have gained or lost documents, so every change rebinds the whole grid.
        notifyDataSetChanged()
        Log.v(THE_TAG, "realm update")
    }

    private fun updateData(data: RealmResults<KDISortedDocument>) {
        Log.v(THE_TAG, "updatedData()")

        // The old results may already be invalid, e.g. after their Realm was closed, so the
        // listener is removed only while they are valid.
        if (adapterData.isValid) {
            adapterData.removeChangeListener(listener)
        }
        // Attaching to the new results before swapping them in leaves the listener on one results
        // object per call.
        data.addChangeListener(listener)
        adapterData = data
        notifyDataSetChanged() // FIXME: smart animation-capable update
    }

    fun startLiveUpdates() {
        updateData(query.days())
        // Each query change replaces the results object and moves the listener over; the
        // subscription is kept so stopLiveUpdates can dispose it.
        handler = query.onChange.subscribe { updateData(query.days()) }
    }

    fun stopLiveUpdates() {
        adapterData.removeChangeListener(listener)
        handler?.dispose()
    }

    override fun getItemId(section: Int, position: Int): Long {
        // The id is the document's creation time in milliseconds, so it follows the document
        // however sections shift; ids must be distinct across the whole list.
        val doc = query.documentsFromDay(section)[position]!!
        return doc.dateCreated.time
    }

    override fun getItemCount(section: Int): Int {
        return query.documentsFromDay(section).size
    }

    override fun getSectionCount(): Int {
        return query.days().size
    }

    override fun onBindHeaderViewHolder(holder: DocumentThumbnail.Holder, section: Int, expanded: Boolean) {
        holder.headerDayTV!!.text = dayFormatter.format(query.days()[section]!!.date)
        holder.headerDateTV!!.text = dateFormatter.format(query.days()[section]!!.date)
    }

    override fun onBindViewHolder(holder: DocumentThumbnail.Holder, section: Int, relativePosition: Int, absolutePosition: Int) {
        val doc = query.documentsFromDay(section)[relativePosition]!!
        // The helper receives a callback that rebinds the whole list, plus the multi-selector it
        // works with.
        ArchiveAdapterHelpers.bindDocThumbnailHolder(holder, doc, { notifyDataSetChanged() }, query, null, fragment)
    }

    override fun onBindFooterViewHolder(holder: DocumentThumbnail.Holder, section: Int) {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DocumentThumbnail.Holder {
        var layoutId: Int? = null
        when (viewType) {
            // Headers and document rows get separate layouts, and the view type is passed on to
            // the holder.
            VIEW_TYPE_HEADER -> layoutId = R.layout.archive_date_header
            VIEW_TYPE_ITEM -> layoutId = R.layout.archive_doc_item
        }
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(layoutId!!, parent, false)
        return DocumentThumbnail.Holder(view, viewType)
    }
}
