/*
 * Manages folders in the default Realm: lookup by name or id, creation from a name or from an
 * event, renaming, deletion, and the erased folder that acts as trash. The erased folder's id is
 * resolved once per process by the lazy companion value, which finds it by ERASE_FOLDER_NAME or
 * creates it, and the folder list queries leave it out. Both createFolder overloads join a
 * transaction already open on the thread's Realm, which lets KDIDocumentVM create event folders
 * mid-transaction. Folder deletion hands documents to KDIDocumentVM, soft-deleting them or, for
 * the erased folder, purging them.
 */
package com.dallero.blackboard.viewmodel

import android.content.Context
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIEventFolder
import com.dallero.blackboard.model.KDIFolder
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import java.util.Date
import java.util.UUID

class KDIFolderVM {
    private val realm: Realm by lazy { Realm.getDefaultInstance() }

    fun findFolderId(folderName: String): String? {
        // Takes the first folder whose name matches exactly; returns null when none does.
        val nullableFolder = realm.where(KDIFolder::class.java).equalTo(KDIFolder.NAME_FIELD, folderName).findFirst()
        var folderId: String? = null
        if(nullableFolder != null) {
            folderId = nullableFolder.id
        }
        return folderId
    }

    fun getFolder(folderId: String): KDIFolder? {
        return realm.where(KDIFolder::class.java).equalTo(KDIFolder.ID_FIELD, folderId).findFirst()
    }

    fun createFolder(folderName: String, fromEvent: Boolean): KDIFolder
    {
        // Commits only when this call began the transaction; otherwise the caller's commit
        // persists the folder.
        var shouldCommitNow = !realm.isInTransaction
        if(shouldCommitNow)
        {
            realm.beginTransaction()
        }
        val newFolder = realm.createObject(KDIFolder::class.java, UUID.randomUUID().toString())
        newFolder.name = folderName
        newFolder.dateCreated = Date()
        newFolder.dateModified = Date()
        newFolder.fromEvent = fromEvent
        if(shouldCommitNow)
        {
            realm.commitTransaction()
        }

        return newFolder
    }

    fun rename(folder: KDIFolder, newName: String)
    {
        realm.beginTransaction()
        folder.name = newName
        realm.commitTransaction()
    }

    fun delete(context: Context, folder: KDIFolder):Boolean
    {
        // Deleting the erased folder purges its documents but keeps the folder and returns false;
        // any other folder has its documents moved to trash, its row deleted, and returns true.
        if(folder.id == erasedFolderId)
        {
            KDIDocumentVM().permenentDelete(context, folder.documents)
            return false
        }
        else {
            KDIDocumentVM().deleteDocuments(folder.documents)
            realm.beginTransaction()
            folder.deleteFromRealm()
            realm.commitTransaction()
            return true
        }
    }

    /**
     * The event's id becomes the primary key, so callers check getFolder(event.id) first; Realm
     * rejects a second object with the same key.
     */
    fun createFolder(eventFolder: KDIEventFolder): KDIFolder {
        var shouldCommitNow = !realm.isInTransaction
        if (shouldCommitNow) {
            realm.beginTransaction()
        }
        //Use the event folder's id as this folder's id.
        val newFolder = realm.createObject(KDIFolder::class.java, eventFolder.id)
        newFolder.name = eventFolder.eventName
        newFolder.dateCreated = Date()
        newFolder.dateModified = Date()
        newFolder.fromEvent = true
        if (shouldCommitNow) {
            realm.commitTransaction()
        }

        return newFolder
    }

    fun getAllFolders(): ArrayList<KDIFolder> {
        val allFolders = realm.where(KDIFolder::class.java).notEqualTo("id", erasedFolderId).findAllSorted(KDIFolder.NAME_FIELD, Sort.ASCENDING)
        // Copied into an ArrayList, a snapshot that does not track later Realm changes.
        return ArrayList(allFolders)
    }

    fun getAllFoldersFiltered(filterText: String?): RealmResults<KDIFolder> {
        // Unlike document title filters, this name match is case-sensitive.
        return realm.where(KDIFolder::class.java).notEqualTo("id", erasedFolderId).contains("name", filterText?:"").findAllSorted(KDIFolder.NAME_FIELD, Sort.ASCENDING)
    }

    fun isErasedDocument(doc: KDIDocument):Boolean
    {
        return doc.associatedFolderId == erasedFolderId
    }

    fun erasedFolder():KDIFolder?
    {
        return realm.where(KDIFolder::class.java).equalTo(KDIFolder.ID_FIELD, erasedFolderId).findFirst()
    }

    companion object {
        const val OLD_ERASE_FOLDER_NAME = "Erased"
        const val ERASE_FOLDER_NAME = "###Erased"

        /**
         * Evaluated at most once per process, so a later rename or deletion of this folder is not
         * seen; creating it here begins a transaction unless one is already open.
         */
        val erasedFolderId:String by lazy {
            val folderVm = KDIFolderVM()
            val existingId = folderVm.findFolderId(ERASE_FOLDER_NAME)
            existingId ?: folderVm.createFolder(ERASE_FOLDER_NAME, false).id
        }
    }
}
