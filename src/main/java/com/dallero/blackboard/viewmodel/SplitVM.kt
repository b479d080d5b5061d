/*
 * Moves pages from a document into a new sibling document as a background task. The pages leave
 * the original in a single Realm transaction. A copy of the original's metadata is then created in
 * the same folder, and the pages are added to it. With copySingle, only the page at
 * firstPageToMove is moved.
 */
package com.dallero.blackboard.viewmodel

import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIPage
import com.dallero.blackboard.sync.util.DoAsync

import io.realm.Realm

import java.util.Date

class SplitVM {
    /**
     * First accessed inside the async block, so it opens on that worker thread.
     */
    private val realm by lazy { Realm.getDefaultInstance() }

    private fun getDocNextTo(doc: KDIDocument) =
        KDIDocument().apply {
            associatedFolderId = doc.associatedFolderId
            // One millisecond later, e.g. 1000 becomes 1001, so it sorts right after the original
            // by creation date.
            dateCreated = Date(doc.dateCreated.time + 1)
            dateModified = Date()
            documentDate = doc.documentDate
            flag = doc.flag
            note = doc.note
            title = doc.title
        }

    fun movePages(origDoc: KDIDocument, firstPageToMove: Int, before: () -> Unit = {}, onComplete: () -> Unit = {}, copySingle: Boolean = false) {
        DoAsync<String, String>().async {
            val vm = KDIDocumentVM()
            // Re-fetched by id on the worker thread; !! throws if the document is gone.
            val doc = vm.getDocument(it)!!
            val newDoc = getDocNextTo(doc)
            val pages = arrayListOf<KDIPage>()
            realm.beginTransaction()
            // Each removal shifts later pages down into firstPageToMove. With 5 pages and index 2,
            // pages 2, 3 and 4 move and two stay; with copySingle, only page 2 moves.
            do {
                doc.pages[firstPageToMove]?.let {
                    pages.add(it)
                }
                doc.pages.removeAt(firstPageToMove)
            } while (doc.pages.size > firstPageToMove && copySingle.not())
            realm.commitTransaction()
            // Created only after the removal is committed.
            vm.createNewDocument(newDoc, null, KDIFolderVM().getFolder(newDoc.associatedFolderId))
            pages.forEach {
                vm.addPageToDocument(newDoc.id, it)
            }
            // The id is the async result; onComplete does not use it.
            newDoc.id
        }.onComplete {
            onComplete()
        }.beforeExecute(before)
            .execute(origDoc.id)
    }
}
