/*
 * Defines a Realm-persisted document record with a random UUID primary key, three timestamps, an
 * indexed title and note, and a colour flag stored as an Int. It also holds a folder id as plain
 * text, an optional link to a KDISortedDocument and an ordered list of KDIPage objects. Fields are
 * public JVM fields paired with accessor methods, and the companion holds each field's name as a
 * string.
 */
package com.dallero.blackboard.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.UUID

open class KDIDocument() : RealmObject() {

    /**
     * Each constant must equal its property's name exactly; renaming a property without updating
     * its constant leaves the string naming no field.
     */
    companion object {
        val ID_FIELD = "id"
        val DATE_CREATED_FIELD = "dateCreated"
        val DATE_MODIFIED_FIELD = "dateModified"
        val DOCUMENT_DATE_FIELD = "documentDate"
        val TITLE_FIELD = "title"
        val NOTE_FIELD = "note"
        val FLAG_FIELD = "flag"
        val ASSOCIATED_FOLDER_ID_FIELD = "associatedFolderId"
        val PAGES_FIELD = "pages"
    }

    @PrimaryKey
    @JvmField var id: String = UUID.randomUUID().toString()
    /**
     * All three dates default to the moment the object is constructed.
     */
    @JvmField var dateCreated: Date = Date()
    @JvmField var dateModified: Date = Date()
    @JvmField var documentDate: Date = Date()
    @Index @JvmField var title: String = ""
    @Index @JvmField var note: String = ""
    /**
     * -1 means no flag; any other value is read as a KDIFlag ordinal, so reordering the enum
     * changes the meaning of stored flags.
     */
    @JvmField var flag: Int = -1
    /**
     * Holds the folder's id as text, not a link to a KDIFolder object; it is empty when unset.
     */
    @JvmField var associatedFolderId: String = ""
    @JvmField var sortedDoc: KDISortedDocument? = null
    @JvmField var pages: RealmList<KDIPage> = RealmList()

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

    fun getDocumentDate(): Date {
        return documentDate
    }

    fun setDocumentDate(date: Date) {
        documentDate = date
    }

    fun getTitle(): String {
        return title
    }

    fun setTitle(newTitle: String) {
        title = newTitle
    }

    fun getNote(): String {
        return note
    }

    fun setNote(newNote: String) {
        note = newNote
    }

    fun getFlag(): Int {
        return flag
    }

    /**
     * Declared infix, so callers may write doc setFlag 2.
     */
    infix fun setFlag(newFlag: Int) {
        flag = newFlag
    }

    fun getAssociatedFolderId(): String {
        return associatedFolderId
    }

    fun setAssociatedFolderId(folderId: String) {
        associatedFolderId = folderId
    }

    fun getSortedDoc(): KDISortedDocument? {
        return sortedDoc
    }

    fun setSortedDoc(document: KDISortedDocument?) {
        sortedDoc = document
    }

    fun getPages(): RealmList<KDIPage> {
        return pages
    }

    fun setPages(newPages: RealmList<KDIPage>) {
        pages = newPages
    }

    // Looks up the flag whose ordinal matches the stored value; -1 or unknown values give null
    fun flagOrNull(): KDIFlag? {
        // Builds an ordinal-to-flag map on every call; for example, a stored 2 maps to ORANGE,
        // while 4 has no entry and gives null.
        return KDIFlag.values().associateBy(KDIFlag::ordinal)[flag]
    }
}
