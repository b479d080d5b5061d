/*
 * Wraps Realm reads and writes for documents: creating them in a folder, filtered and sorted
 * queries, moving between folders, soft deletion into the erased folder, merging, and permanent
 * removal of pages with their image files. Each instance lazily opens the default Realm and
 * delegates folder lookups to KDIFolderVM and ordering bookkeeping to KDISortedDocumentVM. Write
 * methods begin and commit their own transactions, and Realm does not nest them. Deletion has two
 * stages: deleteDocument only moves a document into the erased folder, and permenentDelete removes
 * pages, files and rows.
 */
package com.dallero.blackboard.viewmodel

import android.content.Context
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIEventFolder
import com.dallero.blackboard.model.KDIFlag
import com.dallero.blackboard.model.KDIFolder
import com.dallero.blackboard.model.KDIPage
import io.realm.Case
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import java.io.File
import java.util.Date

class KDIDocumentVM {
    private val realm: Realm by lazy { Realm.getDefaultInstance() }
    private val kdiFolderVm : KDIFolderVM by lazy { KDIFolderVM() }
    private val kdiSortedDocVm : KDISortedDocumentVM by lazy { KDISortedDocumentVM() }

    fun forceRefreshRealm(){
        realm.refresh()
    }

    /**
     * A given folder wins over an event; an event without a stored folder gets one under the
     * event's id, created inside this same open transaction. With neither, or a folder id that is
     * not found, the document stays unassociated and shows in the inbox. Callers should keep the
     * returned managed copy rather than the argument.
     */
    fun createNewDocument(document: KDIDocument, event: KDIEventFolder?, folder: KDIFolder?) : KDIDocument {
        var kdiFolder: KDIFolder? = null
        realm.beginTransaction()
        if (folder != null) {
            kdiFolder = kdiFolderVm.getFolder(folder.id)
        }
        else if(event != null) {
            kdiFolder = kdiFolderVm.getFolder(event.id) ?: kdiFolderVm.createFolder(event)
        }

        if(kdiFolder != null){
            document.associatedFolderId = kdiFolder.id
            kdiFolder.documents.add(document)
        }

        val savedDoc = realm.copyToRealmOrUpdate(document)
        // Runs while the transaction is still open, so the sorted-document entry is committed
        // together with the document.
        kdiSortedDocVm.addDocumentToSortedDocument(savedDoc)
        realm.commitTransaction()

        return savedDoc
    }

    fun getABCSortedDocs(flagFilter: KDIFlag?, textFilter: String?): RealmResults<KDIDocument> {
        return getNotErasedDocs(flagFilter, textFilter).findAllSorted(KDIDocument.TITLE_FIELD)
    }

    fun getInboxDocs(flagFilter: KDIFlag?, textFilter: String?): RealmResults<KDIDocument> {
        // The inbox is the documents whose folder id was cleared to an empty string, as
        // moveToFolder does, listed newest first.
        return getNotErasedDocs(flagFilter, textFilter).equalTo(KDIDocument.ASSOCIATED_FOLDER_ID_FIELD, "").findAllSorted(
            KDIDocument.DATE_CREATED_FIELD, Sort.DESCENDING)
    }

    fun getDocument(docId: String): KDIDocument? {
        return realm.where(KDIDocument::class.java).equalTo(KDIDocument.ID_FIELD, docId).findFirst()
    }

    fun getPage(pageId: String): KDIPage? {
        return realm.where(KDIPage::class.java).equalTo(KDIDocument.ID_FIELD, pageId).findFirst()
    }

    fun getDateSortedDocs(flagFilter: KDIFlag?, textFilter: String?): RealmResults<KDIDocument> {
        return getNotErasedDocs(flagFilter, textFilter).findAllSorted(KDIDocument.DATE_CREATED_FIELD, Sort.DESCENDING)
    }

    /**
     * This is a soft delete: the document moves into the erased folder and keeps its pages and
     * files.
     */
    fun deleteDocument(id: String) {
        moveToFolder(id, null, KDIFolderVM().erasedFolder())
    }

    fun deleteDocument(kdiDoc: KDIDocument) {
        deleteDocument(kdiDoc.id)
    }

    fun deleteDocuments(kdiDocs: List<KDIDocument>) {
        // A copy is drained because the argument may be a live folder list, such as
        // folder.documents, which shrinks as each document leaves its folder.
        val docs = kdiDocs.toMutableList()
        while (!docs.isEmpty())
        {
            deleteDocument(docs.removeAt(0))
        }
    }

    fun permenentDelete(context: Context, kdiDocs: List<KDIDocument>) {
        val docs = kdiDocs.toMutableList()

        while (!docs.isEmpty())
        {
            var kdiDoc = docs.removeAt(0);
            // deletePage removes the page from Realm, which also drops it from the list, so
            // first() yields the next page until the count reaches zero.
            while (kdiDoc.pages.count() > 0)
            {
                deletePage(context, kdiDoc.pages.first()!!)
            }
            realm.beginTransaction()
            kdiDoc.deleteFromRealm()
            realm.commitTransaction()
        }
    }

    fun addPageToDocument(docId: String, newPage: KDIPage) {
        val doc = getDocument(docId)!!

        // The sorted entry is removed before dateModified changes and re-added afterwards, so it
        // is placed using the new date; the document must exist or the non-null assertion throws.
        kdiSortedDocVm.removeDocFromSortedDocument(doc)
        realm.beginTransaction()
        newPage.associatedDocumentId = docId
        doc.pages.add(newPage)
        doc.dateModified = Date()
        kdiSortedDocVm.addDocumentToSortedDocument(doc)
        realm.commitTransaction()
    }

    /**
     * Simply updates the date.
     */
    fun updateDoc(docId: String)
    {
        val doc = getDocument(docId)!!
        kdiSortedDocVm.removeDocFromSortedDocument(doc)
        realm.beginTransaction()
        doc.dateModified = Date()
        kdiSortedDocVm.addDocumentToSortedDocument(doc)
        realm.commitTransaction()
    }

    /**
     * Move the doc to the desired folder. Will automatically update the date
     */

    fun moveToFolder(id: String, selectedEvent: KDIEventFolder?, selectedFolder: KDIFolder?)
    {
        // Moving takes up to three separate transactions: detach from the old folder, attach to
        // the new one, then refresh the date. A failure in between can leave the document in no
        // folder.
        var doc = getDocument(id)!!
        if(doc.associatedFolderId.isNotEmpty())
        {
            var oldFolder = kdiFolderVm.getFolder(doc.associatedFolderId)
            realm.beginTransaction()
            // A stored folder id must resolve to an existing folder, or this assertion throws.
            oldFolder!!.documents.remove(doc)
            doc.associatedFolderId = ""
            realm.commitTransaction()
        }

        // Same precedence as createNewDocument: folder over event, creating the event's folder if
        // missing; with neither the document ends up unassociated.
        val newFolder = if (selectedFolder != null) kdiFolderVm.getFolder(selectedFolder.id) else if (selectedEvent != null) kdiFolderVm.getFolder(selectedEvent.id) ?: kdiFolderVm.createFolder(selectedEvent) else null
        if (newFolder != null) {
            realm.beginTransaction()
            doc.associatedFolderId = newFolder.id
            newFolder.documents.add(doc)
            realm.commitTransaction()
        }
        updateDoc(doc.id)
    }

    /**
     * Move the doc to the desired folder. Will automatically update the date
     */
    fun moveToFolder(docs: Collection<KDIDocument>, selectedEvent: KDIEventFolder?, selectedFolder: KDIFolder?)
    {
        for( doc in docs) {
            moveToFolder(doc.id, selectedEvent, selectedFolder)
        }
    }

    fun deletePage(context: Context, kdiPage: KDIPage) {
        realm.beginTransaction()
        // File.delete returns false without throwing when a file is missing, so absent images do
        // not stop the Realm rows from being removed.
        val baseImageFile = File(context.getExternalFilesDir(null), kdiPage.baseImagePath)
        baseImageFile.delete()
        val drawingImageFile = File(context.getExternalFilesDir(null), kdiPage.drawingImagePath)
        drawingImageFile.delete()
        val combinedImageFile = File(context.getExternalFilesDir(null), kdiPage.combinedImagePath)
        combinedImageFile.delete()
        if (kdiPage.containsInk) {
            val inkDataFile = File(context.getExternalFilesDir(null), kdiPage.inkData.inkFilePath)
            inkDataFile.delete()
            if (kdiPage.realmInkData != null) {
                kdiPage.realmInkData!!.deleteFromRealm()
            }
        }
        kdiPage.deleteFromRealm()
        realm.commitTransaction()
    }

    fun getFolderDocSorted(folderId: String, flagFilter: KDIFlag?, textFilter:String?): RealmResults<KDIDocument>
    {
        // The title filter narrows the already date-sorted results, matching case-insensitively; a
        // null text filter is replaced by an empty string.
        val docs = realm.where(KDIDocument::class.java).equalTo(KDIDocument.ASSOCIATED_FOLDER_ID_FIELD, folderId).findAllSorted(KDIDocument.DATE_CREATED_FIELD, Sort.DESCENDING).where().contains("title", textFilter?:"", Case.INSENSITIVE)
        if (flagFilter != null) {
            // RealmQuery.equalTo adds to the same query object, so its return value need not be
            // kept; flags are compared by enum ordinal.
            docs.equalTo("flag", flagFilter.ordinal)
        }

        return docs.findAll()
    }

    /**
     * Merges all of the given documents into the very first one in the list.
     */
    fun mergeDocuments(docs: ArrayList<KDIDocument>) {
        // The list must be non-empty. All pages move to the first document in one transaction, and
        // the emptied documents are then soft-deleted one by one.
        val mainDoc = docs[0]
        realm.beginTransaction()
        for(i in 1 until docs.size)
        {
            val doc = docs[i]
            for(page in doc.pages)
            {
                page.associatedDocumentId = mainDoc.id
                mainDoc.pages.add(page)
            }
            // This only unlinks the pages from the old document; the page objects remain, now
            // linked from mainDoc.
            doc.pages.removeAll {true}
        }
        mainDoc.dateModified = Date()
        realm.commitTransaction()
        for(i in 1 until docs.size) {
            deleteDocument(docs[i])
        }
    }

    fun getNotErasedDocs(flagFilter: KDIFlag?, textFilter: String?): RealmQuery<KDIDocument> {
        // Reading erasedFolderId the first time may create the erased folder, joining a
        // transaction if one is open.
        val query = realm.where(KDIDocument::class.java).notEqualTo("associatedFolderId", KDIFolderVM.erasedFolderId).contains("title", textFilter?:"", Case.INSENSITIVE)
        if (flagFilter != null) {
            query.equalTo("flag", flagFilter.ordinal)
        }
        return query
    }

    fun getAllDocs(): RealmResults<KDIDocument> {
        return realm.where(KDIDocument::class.java).findAll()
    }

    fun refreshRealm() {
        realm.refresh()
    }
}
