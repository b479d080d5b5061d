/*
 * Runs bulk actions on a selection of documents: merging, sharing, deleting, moving to a folder
 * and flagging. Most actions show a PopupMenu or dialog anchored to the caller's button and do the
 * work in its click listener, then report back through the caller's callbacks. Merging and
 * deleting go through KDIDocumentVM and InkVM. Moving and flagging write through the lazily opened
 * default Realm inside one transaction and close it afterwards.
 */
package com.dallero.blackboard.viewmodel

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import androidx.appcompat.widget.PopupMenu
import com.dallero.blackboard.R
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIFlag
import com.dallero.blackboard.views.FlagSelector
import com.dallero.blackboard.views.IFlagChangeListener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

class MultiModeVM {

    /**
     * Opened on first access; a Realm instance is confined to the thread that opened it, so it
     * must only be used from that thread.
     */
    val realm: Realm by lazy { Realm.getDefaultInstance() }

    /**
     * Merges the ink of every document on a computation thread. Back on the main thread it trims
     * docs to its first element and deletes the rest, so with three documents, docs ends holding
     * only docs[0] and the other two are removed from storage.
     */
    private fun mergeInkInBackground(docs: ArrayList<KDIDocument>, context: Context, onMerged: () -> Unit) {
        Observable.just(docs.map { it.id }) // only the ids are passed to the computation thread
                .subscribeOn(Schedulers.computation())
                .map {
                    // The view model is created inside map so that document lookups run on the
                    // worker thread; an id with no stored document makes the !! throw, and the
                    // error reaches the handler below.
                    val vm = KDIDocumentVM().also { docVm -> docVm.forceRefreshRealm() } // refresh realm before loading

                    // for every document we want to merge
                    InkVM().mergeInk(context, it.map { vm.getDocument(it)!! })
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // get every document in array doc except the first
                    val docsToDelete = docs.drop(1)

                    // remove them
                    docs.subList(1, docs.size).clear()

                    // delete them from storage
                    KDIDocumentVM().deleteDocuments(docsToDelete)
                    // Runs only after the trimming and deletion, so callers see docs already
                    // reduced to the merged document.
                    onMerged()
                }) {
                    // Errors are rethrown on the main thread, and onMerged is not called.
                    throw it
                }
    }

    /**
     * When ink can be merged, the user chooses between an ink merge (asynchronous) and a page
     * merge (immediate). Otherwise pages are merged at once with no menu, and onMergeStart is
     * never called.
     */
    fun mergeDocuments(docs: ArrayList<KDIDocument>, anchor: Button, onMerged: () -> Unit, onMergeStart: () -> Unit) {

        if (InkVM().canMergeInk(docs)) {

            val popup = PopupMenu(anchor.context, anchor)
            popup.menuInflater.inflate(R.menu.archive_merge, popup.menu)

            popup.setOnMenuItemClickListener {
                // Fires for any clicked item before the branch, even an id that neither branch
                // matches.
                onMergeStart()

                when (it.itemId) {

                    R.id.mergeInk -> mergeInkInBackground(docs, anchor.context, onMerged)

                    R.id.mergePages -> {
                        KDIDocumentVM().mergeDocuments(docs)
                        onMerged()
                    }
                }
                true
            }

            popup.show()

        } else { // if we cant merge ink

            KDIDocumentVM().mergeDocuments(docs)
            onMerged()
        }
    }

    /**
     * Picks the menu from the selection: more than one document gives the multiple menu, and a
     * single document gives the single or multipage menu depending on its page count. An empty
     * list returns without showing anything.
     */
    fun shareDocs(docs: ArrayList<KDIDocument>, anchor: Button, afterClick: () -> Unit, shareComplete: () -> Unit) {

        if(docs.isEmpty())
            return

        val popup = PopupMenu(anchor.context, anchor)
        if (docs.size > 1)
            popup.menuInflater.inflate(R.menu.archive_share_multiple, popup.menu)
        else {
            if (docs[0].pages.size == 1)
                popup.menuInflater.inflate(R.menu.archive_share_single, popup.menu)
            else
                popup.menuInflater.inflate(R.menu.archive_share_multipage, popup.menu)
        }

        popup.setOnMenuItemClickListener {

            // Runs on every click, before sharing starts; shareComplete runs only when the ShareVM
            // observable emits.
            afterClick()

            when (it.itemId) {
                R.id.archiveSharePDF ->
                    with(ShareVM()) {
                        sharePdf(anchor.context, docs)
                                .subscribe { shareComplete() }
                    }

                R.id.archiveShareImages ->
                    with(ShareVM()) {
                        shareMultiImage(anchor.context, docs.flatMap { it.pages })
                                .subscribe { shareComplete() }
                    }

                R.id.archiveShareMultiPDF ->
                    with(ShareVM()) {
                        shareMultiPdf(anchor.context, docs)
                                .subscribe { shareComplete() }
                    }

                R.id.archiveShareImage ->
                    with(ShareVM()) {
                        // Flattening and taking index 0 shares the first page of the first
                        // document.
                        shareImage(anchor.context, docs.flatMap { it.pages }[0])
                                .subscribe { shareComplete() }
                    }
            }

            true
        }

        popup.show()
    }

    /**
     * Nothing is deleted until the archiveDelete item is clicked; the item's title is plural only
     * for more than one document.
     */
    fun deleteDocuments(docs: ArrayList<KDIDocument>, anchor: Button, deleted: () -> Unit) {
        val popup = PopupMenu(anchor.context, anchor)
        popup.menuInflater.inflate(R.menu.archive_delete, popup.menu)

        val del = popup.menu.findItem(R.id.archiveDelete)

        if (docs.size > 1)
            del.title = anchor.context.getString(R.string.delete_documents)
        else
            del.title = anchor.context.getString(R.string.delete_document)

        popup.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.archiveDelete -> {
                    KDIDocumentVM().deleteDocuments(docs)
                    deleted()
                }
            }
            true
        }

        popup.show()
    }

    /**
     * A null folderId throws at the !!. If the folder lookup returns null, documents still get the
     * new id but are added to no folder list.
     */
    fun moveToFolder(multiSelectedDoc : List<KDIDocument>, folderId : String?) {

        //Reassign object attributes
        val folder = KDIFolderVM().getFolder(folderId!!)

        realm.beginTransaction()
        multiSelectedDoc.forEach {
            //remove document from old associated folder array
            if (it.associatedFolderId != "") {
                val oldFolder = KDIFolderVM().getFolder(it.associatedFolderId)
                if (oldFolder != null && oldFolder.documents.contains(it)) {
                    oldFolder.documents.remove(it)
                }
            }

            //add document to new folder
            it.associatedFolderId = folderId
            folder?.documents?.add(it)
        }
        realm.commitTransaction()
        // Each view model serves one action, so its instance is closed once that action is done.
        realm.close()
    }

    /**
     * A null flag only closes the dialog. Otherwise every document gets the flag in a single
     * transaction before onComplete runs.
     */
    fun flagDocs(multiSelectedDoc: List<KDIDocument>, anchor: Button, onComplete: () -> Unit) {

        val dialogView = LayoutInflater.from(anchor.context).inflate(R.layout.dialog_flag, null)

        val flagAlert = AlertDialog.Builder(anchor.context)
                .setView(dialogView)
                .setCancelable(true)
                .create()

        (dialogView.findViewById<FlagSelector>(R.id.selector)).listener = object : IFlagChangeListener {
            override fun flagChanged(flag: KDIFlag?) {
                flagAlert.cancel()

                if (flag != null) {
                    realm.beginTransaction()
                    // Stores the enum's ordinal, so reordering the KDIFlag constants changes what
                    // stored values mean.
                    multiSelectedDoc.forEach { it setFlag flag.ordinal }
                    realm.commitTransaction()
                    realm.close()
                    onComplete()
                }
            }
        }

        flagAlert.show()
    }
}
