package com.dallero.blackboard.adapters

import android.app.Activity
import androidx.viewpager.widget.PagerAdapter
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIPage
import com.emoiluj.doubleviewpager.DoubleViewPagerAdapter
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults

/**
 * Documents across, each document's pages down (a DocumentPageViewerPagerAdapter per document).
 * The documents are live results: on any change the columns are refreshed and the listener fires.
 */
class DocumentDoubleViewPagerAdapter(private val activity: Activity,
                                     private val documents: RealmResults<KDIDocument>) : DoubleViewPagerAdapter(activity) {

    /**
     * Called after the documents (or their pages) changed and the pager was refreshed.
     */
    var setOnDocumentsChangeListener: (() -> Unit)? = null

    /** The count the pager was last told of: a commit changes the results at once, the pager only when notified. */
    private var shownCount = documents.size

    private val changeListener = object : OrderedRealmCollectionChangeListener<RealmResults<KDIDocument>> {
        override fun onChange(results: RealmResults<KDIDocument>, changeSet: OrderedCollectionChangeSet?) {
            // The viewer is gone: stop listening.
            if (activity.isDestroyed) {
                documents.removeChangeListener(this)
                return
            }
            shownCount = documents.size
            notifyDataSetChanged()
            // No documents left: the viewer closes, as deleteDoc means it to.
            if (shownCount == 0) activity.finish()
            setOnDocumentsChangeListener?.invoke()
        }
    }

    init {
        documents.addChangeListener(changeListener)
    }

    /**
     * Position of the document with [id], or -1 when it is not among the documents.
     */
    fun indexOfDoc(id: String): Int = documents.indexOfFirst { it.id == id }

    override fun getCount() = shownCount

    fun getDoc(position: Int): KDIDocument? = if (position in 0 until documents.size) documents[position] else null

    /**
     * The page shown in the document at [docPosition]; the first page until its column is built.
     */
    fun currentPageIndex(docPosition: Int): Int = getVerticalPager(docPosition)?.currentItem ?: 0

    fun currentPage(docPosition: Int): KDIPage? = getDoc(docPosition)?.pages?.getOrNull(currentPageIndex(docPosition))

    /**
     * Refreshes the pages of the document at [docPosition] and shows the page at [pagePosition].
     */
    fun scrollToPage(docPosition: Int, pagePosition: Int) {
        getVerticalPager(docPosition)?.let {
            it.adapter?.notifyDataSetChanged()
            it.currentItem = pagePosition
        }
    }

    override fun getVerticalAdapter(position: Int): PagerAdapter =
            DocumentPageViewerPagerAdapter(activity, documents[position]!!.pages)

    override fun getKey(position: Int): Any = documents[position]!!.id

    override fun getPositionOfKey(key: Any): Int =
            indexOfDoc(key as String).let { if (it == -1) POSITION_NONE else it }
}
