/*
 * Before each test, builds two user folders and four documents through the fixture, then erases
 * one document. The tests check which documents DocQuery lists for a folder, the erased folder,
 * all folders, the flag filter and day groups, and what the folders tab returns. The second test
 * also writes a query through Java object streams, reads it back, and checks that the copy still
 * filters and reports a newly added document through onChange.
 */
package com.dallero.blackboard.data

import com.dallero.blackboard.model.KDIFlag
import com.dallero.blackboard.viewmodel.DocQuery
import com.dallero.blackboard.viewmodel.FlaggedDocsFilter
import com.dallero.blackboard.viewmodel.KDIFolderVM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/** The queries behind the inbox, search, flag filter and the folders tab. */
@RunWith(RobolectricTestRunner::class)
class QueriesTest : DataFixture() {

    private fun DocQuery.titles() = sortDate().map { it.title }
    private fun DocQuery.dayTitles() = days().indices.map { i -> documentsFromDay(i).map { it.title } }

    @Before
    fun documents() {
        erasedFolder()
        val work = folders.createFolder("Work", false)
        folders.createFolder("Home", false)
        doc("Grocery list", note = "milk", flag = KDIFlag.RED)
        doc("Meeting", note = "Budget review", daysAgo = 1)
        doc("Plan", flag = KDIFlag.BLUE, folder = work, daysAgo = 2)
        // Deleting moves the receipt into the erased folder rather than removing it, as the
        // erased-folder query below shows; it then no longer appears in DocQuery(null).
        vm.deleteDocument(doc("Old receipt", note = "budget", flag = KDIFlag.RED, daysAgo = 3))
    }

    @Test
    fun foldersFlaggedErasedAndAllDocuments() {
        val work = folders.findFolderId("Work")!!
        assertEquals(listOf("Plan"), DocQuery(work).titles())
        assertEquals(listOf("Old receipt"), DocQuery(KDIFolderVM.erasedFolderId).titles())
        assertEquals(listOf("Grocery list", "Meeting", "Plan"), DocQuery(null).titles())
        val flagged = DocQuery(null).apply { addFilter(FlaggedDocsFilter()) }
        assertEquals(listOf("Grocery list", "Plan"), flagged.titles())
        // Days group by creation date: Grocery list is from today and Plan from two days ago.
        // Meeting has no flag and the receipt is erased, so their days give no group.
        assertEquals(listOf(listOf("Grocery list"), listOf("Plan")), flagged.dayTitles())
        assertEquals(listOf("Grocery list", "Plan"), flagged.titles()) // a day's documents leave the full listing whole

        // the folders tab: user folders by name, never the erased one; the name filter is case-sensitive
        assertEquals(listOf("Home", "Work"), folders.getAllFoldersFiltered(null).map { it.name })
        assertEquals(listOf("Work"), folders.getAllFoldersFiltered("Wo").map { it.name })
        assertEquals(emptyList<String>(), folders.getAllFoldersFiltered("wo").map { it.name })
    }

    @Test
    fun queryTravelsInAnIntentAndFollowsNewDocuments() {
        // Only Grocery list both carries the red flag and contains an e in its title or note. Old
        // receipt is red too but erased, and Meeting has no flag.
        val query = DocQuery("").apply { textFilter = "e"; flagFilter = KDIFlag.RED; addFilter(FlaggedDocsFilter()) }
        val bytes = ByteArrayOutputStream().also { ObjectOutputStream(it).writeObject(query) }.toByteArray()
        val back = ObjectInputStream(ByteArrayInputStream(bytes)).readObject() as DocQuery
        assertEquals(listOf("Grocery list"), back.titles())

        var changes = 0
        back.onChange.subscribe { changes++ }
        // The new red document's title also contains an e, so it passes every filter of the
        // read-back query.
        doc("Red note", flag = KDIFlag.RED)
        idle()
        assertTrue(changes > 0)
        assertEquals(listOf("Grocery list", "Red note"), back.titles().sorted())
    }
}
