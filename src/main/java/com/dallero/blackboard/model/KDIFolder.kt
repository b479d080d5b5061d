/*
 * Realm-persisted folder record with a random UUID primary key, creation and modification dates,
 * an indexed name, a fromEvent marker and an ordered RealmList of KDIDocument objects. Like
 * KDIDocument, it pairs public JVM fields with accessor methods, and its companion constants hold
 * each field's name as a string.
 */
package com.dallero.blackboard.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.UUID

open class KDIFolder() : RealmObject() {

    companion object {
        val ID_FIELD = "id"
        val DATE_CREATED_FIELD = "dateCreated"
        val DATE_MODIFIED_FIELD = "dateModified"
        val NAME_FIELD = "name"
        val FROM_EVENT_FIELD = "fromEvent"
        val DOCUMENTS_FIELD = "documents"
    }

    @PrimaryKey
    @JvmField var id: String = UUID.randomUUID().toString()
    @JvmField var dateCreated: Date = Date()
    @JvmField var dateModified: Date = Date()
    @Index @JvmField var name: String = ""
    @JvmField var fromEvent: Boolean = false
    /**
     * Holds links to KDIDocument objects rather than embedded values, while a document separately
     * records a folder id in its associatedFolderId text.
     */
    @JvmField var documents: RealmList<KDIDocument> = RealmList()

    fun getId(): String {
        return id
    }

    fun setId(newId: String) {
        id = newId
    }

    fun getDateCreated(): Date {
        return dateCreated
    }

    fun setDateCreated(date: Date) {
        dateCreated = date
    }

    fun getDateModified(): Date {
        return dateModified
    }

    fun setDateModified(date: Date) {
        dateModified = date
    }

    fun getName(): String {
        return name
    }

    fun setName(newName: String) {
        name = newName
    }

    fun getFromEvent(): Boolean {
        return fromEvent
    }

    fun setFromEvent(isFromEvent: Boolean) {
        fromEvent = isFromEvent
    }

    fun getDocuments(): RealmList<KDIDocument> {
        return documents
    }

    fun setDocuments(docs: RealmList<KDIDocument>) {
        documents = docs
    }
}
