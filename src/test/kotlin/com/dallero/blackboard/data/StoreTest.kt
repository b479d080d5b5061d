/*
 * Writes a schema version 2 store file by hand into its own directory, makes it the default
 * configuration at schema version 9 with KDIMigration, and then reads it through the view models.
 * The checks cover image paths cut down to file names, the legacy-annotation and ink flags, the
 * document's link to its sorted document, and the renamed erase folder. DocQuery must still find
 * the document.
 */
package com.dallero.blackboard.data

import com.dallero.blackboard.utilities.KDIMigration
import com.dallero.blackboard.viewmodel.DocQuery
import com.dallero.blackboard.viewmodel.KDIDocumentVM
import com.dallero.blackboard.viewmodel.KDIFolderVM
import io.realm.Realm
import io.realm.RealmConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** KDIMigration on an older store. */
@RunWith(RobolectricTestRunner::class)
class StoreTest : DataFixture() {

    /**
     * Each store lives in the directory given, so the app's usual store is left untouched; the
     * caller adds the migration and builds the configuration.
     */
    private fun config(dir: File, version: Long) = RealmConfiguration.Builder().directory(dir).schemaVersion(version)

    /**
     * A store as schema version 2 left it, written as the stand-in's store file: no ink data, no
     * sorted-doc link, full paths, "Erased".
     */
    private fun writeVersion2Store(dir: File) {
        val now = System.currentTimeMillis()
        // Rows refer to one another by @row number: the document's pages list holds row 1, the
        // sorted document's list holds row 2, and nextRow is one past the highest row, 4.
        File(dir, "default.realm").writeText("""{"schemaVersion": 2, "nextRow": 5, "classes": {
            "KDIPage": {"primaryKey": "id", "fields": {"id": "string", "baseImagePath": "string",
                "drawingImagePath": "string", "combinedImagePath": "string", "associatedDocumentId": "string"},
                "rows": [{"@row": 1, "id": "p1", "baseImagePath": "/sdcard/old/base.png", "drawingImagePath":
                    "/sdcard/old/draw.png", "combinedImagePath": "/sdcard/old/all.png", "associatedDocumentId": "d1"}]},
            "KDIDocument": {"primaryKey": "id", "fields": {"id": "string", "title": "string", "associatedFolderId": "string",
                "flag": "int", "dateCreated": "date", "pages": "list:KDIPage"},
                "rows": [{"@row": 2, "id": "d1", "title": "Old notes", "associatedFolderId": "", "flag": -1,
                    "dateCreated": $now, "pages": [1]}]},
            "KDISortedDocument": {"primaryKey": "id", "fields": {"id": "string", "date": "date", "documents": "list:KDIDocument"},
                "rows": [{"@row": 3, "id": "s1", "date": $now, "documents": [2]}]},
            "KDIFolder": {"primaryKey": "id", "fields": {"id": "string", "name": "string", "documents": "list:KDIDocument"},
                "rows": [{"@row": 4, "id": "f1", "name": "${KDIFolderVM.OLD_ERASE_FOLDER_NAME}", "documents": []}]},
            "KDIRenderSettings": {"fields": {"width": "int"}, "rows": []}}}""")
    }

    @Test
    fun olderStoreIsUpgradedByKDIMigration() {
        val dir = File(app.filesDir, "old-store").apply { mkdirs() }
        writeVersion2Store(dir)
        // Schema version 9 is above the file's 2, so opening the store runs KDIMigration before
        // the first query below.
        Realm.setDefaultConfiguration(config(dir, 9).migration(KDIMigration()).build())

        val doc = KDIDocumentVM().getDocument("d1")!!
        assertEquals("Old notes", doc.title)
        val page = doc.pages.single()
        // Only the last element of each old absolute path is kept.
        assertEquals(listOf("base.png", "draw.png", "all.png"), listOf(page.baseImagePath, page.drawingImagePath, page.combinedImagePath))
        assertTrue(page.annotationsAreLegacy)
        assertFalse(page.containsInk)
        // The sorted-doc link must lead back to the same document that KDISortedDocument's
        // documents list held.
        assertSame(doc, doc.sortedDoc!!.documents.single())
        assertEquals("f1", KDIFolderVM().findFolderId(KDIFolderVM.ERASE_FOLDER_NAME))
        // The old erase-folder name must be gone, not kept beside the new one.
        assertNull(KDIFolderVM().findFolderId(KDIFolderVM.OLD_ERASE_FOLDER_NAME))
        assertEquals(listOf("Old notes"), DocQuery("").unsorted().map { it.title })
    }
}
