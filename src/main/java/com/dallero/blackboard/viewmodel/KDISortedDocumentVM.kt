/*
 * Groups stored documents into one KDISortedDocument per calendar day and reads those groups back.
 * Adding a document truncates its creation time to local midnight and uses that instant's
 * milliseconds, as a string, as the group id, reusing or creating that group. Reads return day
 * groups newest first, or unmanaged copies limited to given document ids.
 */
package com.dallero.blackboard.viewmodel

import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDISortedDocument
import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmResults
import io.realm.Sort
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class KDISortedDocumentVM {

    /**
     * Opened from the default configuration on first use and shared by every method here.
     */
    private val realm: Realm by lazy { Realm.getDefaultInstance() }
    /**
     * Produces each group's display label, such as "Monday March 04" in an English locale.
     */
    private val formatter: SimpleDateFormat = SimpleDateFormat("EEEE MMMM dd", Locale.getDefault())

    /**
     * Does nothing when the document has no group, and the group stays stored even if its list
     * becomes empty.
     */
    fun removeDocFromSortedDocument(document: KDIDocument) {
        val sortedDoc = document.sortedDoc
        if (sortedDoc != null) {
            realm.beginTransaction()
            sortedDoc.documents.remove(document)
            document.sortedDoc = null
            realm.commitTransaction()
        }
    }
    /**
     * Opens no transaction itself, so the caller must already hold a Realm write transaction for
     * the list changes and copyToRealm.
     */
    internal fun addDocumentToSortedDocument(document: KDIDocument) {
        val calendar = Calendar.getInstance()
        calendar.time = document.dateCreated
        // zero out the hr/min/sec/millis components of this date in order to ensure
        // that all documents from the same date get grouped into their own KDISortedDocument object
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // A document created at 15:45 maps to 00:00 of that day in the default time zone, so every
        // document from that day looks up the same id.
        val sortedDocument = this.getSortedDocument(calendar.timeInMillis.toString())
        if (sortedDocument != null && document.sortedDoc != null && sortedDocument.id == document.sortedDoc?.id) {
            // this object is already associated with the document
            return
        }
        if (sortedDocument != null) {
            // that date is in use - just add the doc to that list
            sortedDocument.documents.add(0, document)
            document.sortedDoc = sortedDocument
        } else {
            // object for this date must be created
            val doc = KDISortedDocument()
            doc.id = calendar.timeInMillis.toString()
            doc.formattedDate = formatter.format(calendar.time)
            doc.date = calendar.time
            doc.documents.add(document)
            // The document is linked to the managed copy that copyToRealm returns.
            document.sortedDoc = realm.copyToRealm(doc)
        }

    }

    // private functions
    private fun getSortedDocument(id: String): KDISortedDocument? {
        return realm.where(KDISortedDocument::class.java).equalTo(KDISortedDocument.ID_FIELD, id).findFirst()
    }
    val allSortedDocuments: RealmResults<KDISortedDocument>
        get() = realm.where(KDISortedDocument::class.java).findAllSorted(KDISortedDocument.DATE_FIELD, Sort.DESCENDING)

    fun getFilteredSortedDocuments(docIds: Set<String>): List<KDISortedDocument> {
        return allSortedDocuments
                .map {
                    // An unmanaged copy, so this filtering never changes the stored groups.
                    val newDoc = KDISortedDocument()
                    newDoc.formattedDate = it.formattedDate
                    newDoc.date = it.date

                    // Orders each day's documents newest first and keeps only those whose id is in
                    // docIds.
                    val docList = it.documents.sort(KDIDocument.DATE_CREATED_FIELD, Sort.DESCENDING).where().findAll()
                            .filter { docIds.contains(it.id) }
                    newDoc.documents = RealmList()
                    docList.iterator().forEach { newDoc.documents.add(it) }
                    newDoc
                }.filter { it.documents.size > 0 }
    }
}
