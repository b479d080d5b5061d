/*
 * Shows a set of documents in a horizontal pager and lets the user act on the document and page on
 * screen. onCreate reads the starting document id and an optional query from the intent, builds
 * the adapter with the query's date sort, and opens the pager at that document. Toolbar buttons
 * start other activities with the current document or page id, or open popup menus that share,
 * delete, move or split pages. currentDocId and currentDocPos are kept up to date on every page
 * selection, and the adapter's change callback uses them to restore the position after the data
 * changes. Background work runs between lockUiForBackground and unlockUi.
 */
package com.dallero.blackboard.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import com.emoiluj.doubleviewpager.HorizontalViewPager
import com.dallero.blackboard.R
import com.dallero.blackboard.adapters.DocumentDoubleViewPagerAdapter
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIPage
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.utilities.KDISharedPrefs
import com.dallero.blackboard.viewmodel.DocQuery
import com.dallero.blackboard.viewmodel.KDIDocumentVM
import com.dallero.blackboard.viewmodel.ShareVM
import com.dallero.blackboard.viewmodel.SplitVM
import kotlinx.android.synthetic.main.activity_document_viewer.*

class DocumentViewerActivity : AppCompatActivity(), HorizontalViewPager.OnPageChangeListener {

    // Id of the document on screen, set from the intent and updated on each selection, so it can
    // be found again after the adapter's order changes.
    private lateinit var currentDocId: String
    private lateinit var docVPAdapter: DocumentDoubleViewPagerAdapter
    // Pager position of the document on screen, or -1 until onCreate sets it; onPagesChanged
    // treats position 0 specially.
    private var currentDocPos: Int = -1

//region ActivityLifeCycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_viewer)
        supportActionBar?.hide()
        window.statusBarColor = Color.parseColor("#000000")
        // The !! makes the activity crash with a NullPointerException if it is started without a
        // document id extra.
        currentDocId = intent.getStringExtra(ExtraKeyStrings.DOCUMENT_ID)!!
        // A missing extra, or one of another type, falls back to a default DocQuery.
        val query = (intent.getSerializableExtra(ExtraKeyStrings.DOC_QUERY) as? DocQuery) ?: DocQuery()
        docVPAdapter = DocumentDoubleViewPagerAdapter(this, query.sortDate())
        docViewerViewPager.adapter = docVPAdapter
        docViewerViewPager.currentItem = docVPAdapter.indexOfDoc(currentDocId)
        currentDocPos = docViewerViewPager.currentItem
        // The listener is attached only after the first currentItem is set, so the first position
        // is copied into currentDocPos by hand above.
        docViewerViewPager.setOnPageChangeListener(this)
        docVPAdapter.setOnDocumentsChangeListener = this::onPagesChanged

        // Needs the adapter and currentItem in place, because the delete button reads
        // currentDocument().
        setupButtonClicks()
    }

    override fun onResume() {
        super.onResume()
        // Returning from the camera, editor or info screens may have changed the documents, so the
        // pager is placed on the remembered id again.
        docViewerViewPager.currentItem = docVPAdapter.indexOfDoc(currentDocId)
    }

    override fun onDestroy() {
        super.onDestroy()
        docViewerViewPager.adapter = null
    }

//endregion

//region UI Setup

    private fun setupButtonClicks() {
        setupDeleteOrMoreButton()

        docViewerAddPageButton.setOnClickListener {
            val i = Intent(this@DocumentViewerActivity, CameraCaptureActivity::class.java)
            i.putExtra(ExtraKeyStrings.DOCUMENT_ID, currentDocument().id)
            startActivity(i)
        }

        docViewerInfoButton.setOnClickListener {
            val i = Intent(this@DocumentViewerActivity, SaveCaptureActivity::class.java)
            i.putExtra(ExtraKeyStrings.DOCUMENT_ID, currentDocument().id)
            startActivity(i)
        }

        docViewerEditPageButton.setOnClickListener {
            val i = Intent(this@DocumentViewerActivity, ImageEditorActivity::class.java)
            i.putExtra(ExtraKeyStrings.PAGE_ID, currentPage().id)
            startActivity(i)
        }

        docViewerShareButton.setOnClickListener {
            // A document with more than one page gets the multi-page share menu; otherwise it gets
            // the single-page menu.
            val menu = PopupMenu(this, docViewerShareButton)

            if (currentDocument().pages.size > 1) {
                menu.menuInflater.inflate(R.menu.share_doc_multi_popup, menu.menu)
            } else {
                menu.menuInflater.inflate(R.menu.share_doc_popup, menu.menu)
            }

            menu.setOnMenuItemClickListener {
                // The UI stays locked until the chosen share call's subscriber calls unlockUi.
                lockUiForBackground()
                when (it.itemId) {
                    // share_doc_page and share_doc_image both share only the current page image.
                    R.id.share_doc_page ->
                        ShareVM().shareImage(this, currentPage())
                                .subscribe { unlockUi() }

                    R.id.share_doc_pdf ->
                        ShareVM().sharePdf(this, listOf(currentDocument()))
                                .subscribe { unlockUi() }

                    R.id.share_doc_image ->
                        ShareVM().shareImage(this, currentPage())
                                .subscribe { unlockUi() }

                    R.id.share_doc_images ->
                        ShareVM().shareMultiImage(this, currentDocument().pages)
                                .subscribe { unlockUi() }
                }
                true
            }
            menu.show()
        }
    }

    // Several pages show a More button with delete, move and split actions. A single page shows a
    // plain Delete button.
    private fun setupDeleteOrMoreButton() {
        if (currentDocument().pages.size > 1) {
            docViewerDeleteButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_more, 0, 0)
            docViewerDeleteButton.setText(R.string.more)
            docViewerDeleteButton.setOnClickListener {
                val menu = PopupMenu(this@DocumentViewerActivity, docViewerDeleteButton)
                menu.menuInflater.inflate(R.menu.docviewer_more_options, menu.menu)
                menu.setOnMenuItemClickListener {
                    val doc = currentDocument()
                    // Document and page index are read once, before any action changes the
                    // adapter.
                    val currIndex = currentPageIndex()
                    when (it.itemId) {
                        R.id.delete_doc -> deleteDoc()
                        R.id.delete_page -> deletePage()
                        // movePages gets the lock and unlock lambdas so that it can frame its own
                        // background work.
                        R.id.move_page -> SplitVM().movePages(doc, currIndex, {lockUiForBackground()}, {unlockUi()}, true)
                        // Example: on a 4-page document, index 3 is refused with a toast, while
                        // index 1 moves pages starting at index 2.
                        R.id.split_after -> if (currIndex == doc.pages.size - 1) {
                            Toast.makeText(this@DocumentViewerActivity, R.string.cant_split_after_last, Toast.LENGTH_LONG).show()
                        } else {
                            SplitVM().movePages(doc, currIndex + 1, {lockUiForBackground()}, {unlockUi()})
                        }
                        // Splitting before index 0 would move every page, so it is refused;
                        // otherwise pages move starting at the current index.
                        R.id.split_before -> if (currIndex == 0) {
                            Toast.makeText(this@DocumentViewerActivity, R.string.cant_split_before_first, Toast.LENGTH_LONG).show()
                        } else {
                            SplitVM().movePages(doc, currIndex, {lockUiForBackground()}, {unlockUi()})
                        }
                    }
                    true
                }
                menu.show()
            }
        } else {
            docViewerDeleteButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.ic_delete_doc, 0, 0)
            docViewerDeleteButton.setText(R.string.delete)
            docViewerDeleteButton.setOnClickListener {
                val menu = PopupMenu(this@DocumentViewerActivity, docViewerDeleteButton)

                // The count is checked again at click time, because pages may have been added
                // since the button was set up.
                if (currentDocument().pages.size > 1) {
                    menu.menuInflater.inflate(R.menu.delete_popup, menu.menu)
                } else {
                    menu.menuInflater.inflate(R.menu.delete_doc_only_popup, menu.menu)
                }

                menu.setOnMenuItemClickListener {
                    when (it.itemId) {
                        R.id.delete_page -> deletePage()
                        R.id.delete_doc -> deleteDoc()
                    }
                    true
                }
                menu.show()
            }
        }
    }

//endregion

//region ViewPager Flow Logic

    fun deleteDoc() {
        KDIDocumentVM().deleteDocument(currentDocument().id)
        // The pager's count follows the delete only once it is notified; when no documents
        // remain then, the adapter closes the viewer.
        if (docVPAdapter.count < 1) {
            finish()
        }
    }

    fun deletePage() {
        // Positions are taken before the delete, because deletePage changes the adapter's
        // contents.
        val currDocPos = docViewerViewPager.currentItem
        val currPagePos = currentPageIndex()
        KDIDocumentVM().deletePage(this, currentPage())

        // Recalculate for scroll
        docViewerViewPager.currentItem = currDocPos
        // Example: deleting page 2 scrolls to page 1; deleting page 0 stays at 0, where the next
        // page now sits.
        val newScrollPosition =
                if (currPagePos > 0) {
                    currPagePos - 1
                } else {
                    currPagePos
                }
        docVPAdapter.scrollToPage(currDocPos, newScrollPosition)

        // With one page left, the More menu no longer applies, so the button is rebuilt as Delete.
        if(currentDocument().pages.size == 1) {
            setupDeleteOrMoreButton()
        }
    }

    // Called by the adapter after its documents change. When the first document was on screen and
    // the autoScroll preference is on, it stays at position 0. Otherwise it finds the remembered
    // id again, and if the id is gone (-1) it steps back one. Example: current item 3 becomes 2,
    // and item 0 stays 0.
    private fun onPagesChanged() {
        val currPos: Int =
            if (currentDocPos == 0 && KDISharedPrefs().autoScroll) {
                0
            } else {
                val index = docVPAdapter.indexOfDoc(currentDocId)
                if (index == -1) {
                    // If it has been deleted set current position to back one.
                    val current = docViewerViewPager.currentItem
                    if (current != 0) current - 1 else current
                } else {
                    index
                }
            }
        docViewerViewPager.setCurrentItem(currPos)
    }

//endregion

//region UI Locking

    fun lockUiForBackground() {
        // FLAG_NOT_TOUCHABLE makes the window ignore all touches until unlockUi clears it.
        progressBar.visibility = View.VISIBLE
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    fun unlockUi() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        progressBar.visibility = View.INVISIBLE
    }

//endregion


//region Getters

    override fun onPageSelected(position: Int) {
        // Reads the document from the pager's currentItem rather than from the position argument,
        // then rebuilds the button for that document's page count.
        currentDocId = currentDocument().id
        currentDocPos = docViewerViewPager.currentItem
        setupDeleteOrMoreButton()
    }

    // Both getters use !!, so they throw if the adapter has no document or page at the current
    // position.
    fun currentDocument(): KDIDocument = docVPAdapter.getDoc(docViewerViewPager.currentItem)!!
    fun currentPage(): KDIPage = docVPAdapter.currentPage(docViewerViewPager.currentItem)!!
    // Index of the visible page inside the current document, not a pager position.
    fun currentPageIndex(): Int = docVPAdapter.currentPageIndex(docViewerViewPager.currentItem)

//endregion

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    // Only page selection matters here, so the scroll callbacks are left empty.
    override fun onPageScrollStateChanged(state: Int) {}


    companion object {}
}
