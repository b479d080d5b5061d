package com.dallero.blackboard.data

import com.dallero.blackboard.viewmodel.DocQuery
import com.dallero.blackboard.viewmodel.KDIFolderVM
import com.dallero.blackboard.viewmodel.MultiModeVM
import com.dallero.blackboard.viewmodel.SplitVM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Merge (J13), move (J14), delete (J17), folders (J19) and split (J25), on the store. */
@RunWith(RobolectricTestRunner::class)
class DocumentOpsTest : DataFixture() {

    @Before
    fun store() {
        erased()
    }

    @Test
    fun deleteMovesToErasedThenEmptyingErasedDeletesRowsAndFiles() {
        val d = doc("Receipt", pages = 2)
        val pageIds = d.pages.map { it.id }
        val images = d.pages.map { File(files, it.baseImagePath) }
        vm.deleteDocument(d)
        assertEquals(KDIFolderVM.erasedFolderId, d.associatedFolderId)
        assertTrue(erased().documents.contains(d))
        assertTrue(DocQuery("").unsorted().isEmpty())

        assertFalse(folders.delete(app, erased()))       // the erased folder stays, emptied for good
        assertNull(vm.getDocument(d.id))
        assertTrue(pageIds.all { vm.getPage(it) == null })
        assertTrue(images.none { it.exists() })
        assertTrue(erased().documents.isEmpty())
        assertTrue(DocQuery(KDIFolderVM.erasedFolderId).days().isEmpty())
    }

    @Test
    fun deletingAPageTakesItOutOfItsDocument() {
        val d = doc("Two pages", pages = 2)
        val first = d.pages[0]!!
        vm.deletePage(app, first)
        assertEquals(1, d.pages.size)
        assertFalse(first.isValid)
        assertFalse(File(files, "Two_pages-0.png").exists())
    }

    @Test
    fun createRenameAndDeleteFolder() {
        val f = folders.createFolder("Trips", false)
        folders.rename(f, "Travel")
        assertEquals(f.id, folders.findFolderId("Travel"))
        val d = doc("Ticket", folder = f)
        assertEquals(listOf(d), f.documents.toList())

        val id = f.id
        assertTrue(folders.delete(app, f))                  // its documents go to the erased folder
        assertNull(folders.getFolder(id))
        assertEquals(KDIFolderVM.erasedFolderId, d.associatedFolderId)
        assertTrue(erased().documents.contains(d))
    }

    @Test
    fun moveToFolderAndRemoveFromFolders() {
        val f = folders.createFolder("Work", false)
        val d = doc("Memo")
        MultiModeVM().moveToFolder(listOf(d), f.id)
        assertEquals(listOf("Memo"), DocQuery(f.id).unsorted().map { it.title })
        assertTrue(DocQuery("").unsorted().isEmpty())

        MultiModeVM().moveToFolder(listOf(d), "")          // MoveToFolderActivity's "remove from folders"
        assertTrue(f.documents.isEmpty())
        assertEquals(listOf("Memo"), DocQuery("").unsorted().map { it.title })
    }

    @Test
    fun mergeMovesPagesIntoTheFirstDocument() {
        val a = doc("A", pages = 2)
        val b = doc("B", pages = 1)
        val bPage = b.pages[0]!!
        vm.mergeDocuments(arrayListOf(a, b))
        assertEquals(3, a.pages.size)
        assertEquals(bPage, a.pages[2])
        assertEquals(a.id, bPage.associatedDocumentId)
        assertTrue(b.pages.isEmpty())
        assertEquals(KDIFolderVM.erasedFolderId, b.associatedFolderId)
    }

    @Test
    fun splitAfterAndMovePageMakeNewDocuments() {
        val d = doc("Long", note = "n", pages = 4)
        val ids = d.pages.map { it.id }
        var done = 0
        SplitVM().movePages(d, 2, onComplete = { done++ })           // split after page 2 of 4
        waitFor("split") { done == 1 }
        assertEquals(ids.take(2), d.pages.map { it.id })
        val split = DocQuery("").unsorted().single { it.id != d.id }
        assertEquals(ids.drop(2), split.pages.map { it.id })
        assertEquals(listOf("Long", "n", d.dateCreated.time + 1), listOf(split.title, split.note, split.dateCreated.time))
        assertTrue(split.pages.all { it.associatedDocumentId == split.id })

        SplitVM().movePages(d, 0, onComplete = { done++ }, copySingle = true)   // move one page out
        waitFor("move page") { done == 2 }
        assertEquals(listOf(ids[1]), d.pages.map { it.id })
        assertEquals(3, DocQuery("").unsorted().size)
    }
}
