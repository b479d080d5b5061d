/*
 * Exercises the inbox tab of ArchiveActivity using documents from ArchiveFixture. It covers day
 * grouping and live updates, the search and flag filters, opening the viewer, the order in which
 * back undoes state, and the multi-select actions merge, move, flag and delete, plus the settings
 * screen. Native graphics mode lets the test PNGs decode, so thumbnails get drawables. Each test
 * first waits for the grid to reach an expected title list, then acts and checks both the store
 * through the view models and the grid. Filtered results may arrive late, so the checks use
 * waitFor.
 */
package com.dallero.blackboard.archive

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import com.dallero.blackboard.R
import com.dallero.blackboard.activities.ArchiveActivity
import com.dallero.blackboard.activities.DocumentViewerActivity
import com.dallero.blackboard.activities.MoveToFolderActivity
import com.dallero.blackboard.activities.SettingsActivity
import com.dallero.blackboard.model.KDIFlag
import com.dallero.blackboard.sync.inking.InkLoader
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.utilities.KDISharedPrefs
import com.dallero.blackboard.viewmodel.KDIFolderVM
import com.dallero.blackboard.views.FlagSelector
import com.dallero.blackboard.views.KDIFlagView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The inbox tab of the archive, its filters, multi-select and the actions on the selection. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArchiveTest : ArchiveFixture() {

    @Before
    fun setUp() = prepare()

    @Test
    fun inboxShowsUnfiledDocumentsByDayAndFollowsChanges() {
        // Old sits one day back with two pages and a red flag, and New is today. Filed is in a
        // folder, so the inbox must leave it out.
        doc("Old", daysAgo = 1, pages = 2, flag = KDIFlag.RED)
        doc("New")
        doc("Filed", folder = KDIFolderVM().createFolder("Work", false))
        val rv = archive().grid()
        // Newest first, with the filed document absent.
        waitFor("both days") { rv.titles() == listOf("New", "Old") }
        // One day header each for today and yesterday.
        assertEquals(2, rv.headers().size)
        val old = rv.cell("Old")
        assertEquals(View.VISIBLE, old.findViewById<View>(R.id.archiveDocFlagView).visibility)
        // A two-page document shows the count with a trailing space, while a one-page document
        // hides both the count and the flag dot.
        assertEquals("2 ", old.findViewById<TextView>(R.id.archiveDocPageCountTV).text.toString())
        assertEquals(View.GONE, rv.cell("New").findViewById<View>(R.id.archiveDocFlagView).visibility)
        assertEquals(View.GONE, rv.cell("New").findViewById<View>(R.id.archiveDocPageCountTV).visibility)
        // The thumbnail is loaded after the cell is bound, so the test waits for it.
        waitFor("thumbnail") { old.findViewById<ImageView>(R.id.archiveDocImageView).drawable != null }

        doc("Newest")
        // The new document appears without reopening the screen.
        waitFor("live update") { rv.titles() == listOf("Newest", "New", "Old") }
    }

    @Test
    fun searchNarrowsByTitleOrNoteAndClearingRestores() {
        // The search is case-insensitive over title and note: alp matches Alpha's title and Beta's
        // note.
        doc("Alpha"); doc("Beta", note = "an ALPine walk"); doc("Gamma")
        val a = archive()
        waitFor("all") { a.grid().titles().size == 3 }
        a.findViewById<EditText>(R.id.searchEditText).setText("alp")
        // Sorted, because only the set of titles matters here.
        waitFor("narrowed") { a.grid().titles().sorted() == listOf("Alpha", "Beta") }
        a.findViewById<EditText>(R.id.searchEditText).setText("")
        waitFor("restored") { a.grid().titles().size == 3 }
    }

    @Test
    fun flagFilterKeepsOnlyThatFlag() {
        doc("Red", flag = KDIFlag.RED); doc("Blue", flag = KDIFlag.BLUE); doc("None")
        val a = archive()
        waitFor("all") { a.grid().titles().size == 3 }
        val flags = a.frag().requireView().findViewById<FlagSelector>(R.id.archiveFilterFlags)
        // The selector's children are indexed by flag ordinal.
        flags.getChildAt(KDIFlag.RED.ordinal).performClick()
        waitFor("red only") { a.grid().titles() == listOf("Red") }
        flags.getChildAt(KDIFlag.RED.ordinal).performClick() // tapping the checked flag clears it
        waitFor("all again") { a.grid().titles().size == 3 }
    }

    @Test
    fun tapOpensTheViewerAndSoDoesALaunchId() {
        val d = doc("Doc"); val empty = doc("Empty", pages = 0)
        val a = archive()
        // Empty was created later, so it is listed first.
        waitFor("cell") { a.grid().titles() == listOf("Empty", "Doc") }
        a.grid().cell("Doc").performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(DocumentViewerActivity::class.java.name, next.component!!.className)
        assertEquals(d.id, next.getStringExtra(ExtraKeyStrings.DOCUMENT_ID))
        // The existing line comment covers the empty case; the extra below must still carry that
        // document's id.
        a.grid().cell("Empty").performClick() // a document without pages opens too
        assertEquals(empty.id, shadowOf(a).nextStartedActivity.getStringExtra(ExtraKeyStrings.DOCUMENT_ID))

        // Launching with a DOCUMENT_ID extra opens the viewer straight away.
        val b = archive(Intent(app, ArchiveActivity::class.java).putExtra(ExtraKeyStrings.DOCUMENT_ID, d.id))
        assertEquals(d.id, shadowOf(b).nextStartedActivity.getStringExtra(ExtraKeyStrings.DOCUMENT_ID))
    }

    @Test
    fun backLeavesMultiSelectThenClearsFiltersThenExits() {
        doc("One"); doc("Two")
        val a = archive()
        waitFor("cells") { a.grid().titles().size == 2 }
        // This button toggles multi-select on and off.
        a.findViewById<View>(R.id.multiSelectButton).performClick(); idle()
        assertTrue(a.frag().multiSelectionMode)
        a.grid().cell("One").performClick(); idle()  // selects instead of opening
        assertEquals(null, shadowOf(a).nextStartedActivity)
        // The cell shows its position in the selection, here 1.
        assertEquals("1", a.grid().cell("One").findViewById<TextView>(R.id.archiveDocMultiCountTV).text.toString())
        a.findViewById<View>(R.id.multiSelectButton).performClick(); idle()
        assertFalse(a.frag().multiSelectionMode)

        val search = a.findViewById<EditText>(R.id.searchEditText)
        // o matches both titles, so the list is unchanged but the filter is active.
        search.setText("o")
        waitFor("filtered") { a.grid().titles().sorted() == listOf("One", "Two") }
        a.select("One")
        assertTrue(a.frag().multiSelectionMode)
        assertEquals(View.VISIBLE, a.frag().requireView().findViewById<View>(R.id.archiveMultiModeBar).visibility)

        // The first back leaves multi-select and keeps the search text.
        a.onBackPressed(); idle()
        assertFalse(a.frag().multiSelectionMode)
        assertEquals("o", search.text.toString())
        assertFalse(a.isFinishing)
        val flag = a.frag().requireView().findViewById<FlagSelector>(R.id.archiveFilterFlags).getChildAt(0) as KDIFlagView
        flag.performClick(); idle()
        assertTrue(flag.isChecked)
        // With a flag also checked, the second back clears both the search and the flag, and only
        // the third back finishes.
        a.onBackPressed(); idle()
        assertEquals("", search.text.toString())
        assertFalse(flag.isChecked)
        assertFalse(a.isFinishing)
        a.onBackPressed(); idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun multiSelectAfterRecreationActsOnTheShownList() {
        doc("One")
        // recreate() destroys and rebuilds the activity, so the multi-select button must still
        // work on the restored screen.
        val a = Robolectric.buildActivity(ArchiveActivity::class.java).setup().recreate().get().also { idle() }
        a.findViewById<View>(R.id.multiSelectButton).performClick(); idle()
        assertTrue(a.frag().multiSelectionMode)
    }

    @Test
    fun mergeMovesThePagesIntoTheFirstSelected() {
        val first = doc("First", pages = 1); val second = doc("Second", pages = 2)
        // The expected order after the merge: the first document's page, then the second's two
        // pages.
        val ids = (first.pages + second.pages).map { it.id }
        val a = archive()
        waitFor("cells") { a.grid().titles().size == 2 }
        // Only one document selected, so the merge below must change nothing.
        a.select("First")
        a.click(R.id.archiveMergeButton)           // one document: refused
        assertEquals(1, vm.getDocument(first.id)!!.pages.size)
        a.grid().cell("Second").performClick(); idle()
        a.click(R.id.archiveMergeButton)
        // The pages keep their order and now belong to the first document.
        assertEquals(ids, vm.getDocument(first.id)!!.pages.map { it.id })
        assertTrue(vm.getDocument(first.id)!!.pages.all { it.associatedDocumentId == first.id })
        // The emptied document is moved to the erased folder rather than removed from the store.
        assertEquals(KDIFolderVM.erasedFolderId, vm.getDocument(second.id)!!.associatedFolderId)
        assertFalse(a.frag().multiSelectionMode)
        waitFor("merged") { a.grid().titles() == listOf("First") }
    }

    @Test
    fun mergeOfInkOnlyPagesOffersToJoinTheInk() {
        // Each document has one ink-only page with one stroke and its own note.
        val first = inkDoc("First", "n1"); val second = inkDoc("Second", "n2")
        val a = archive()
        waitFor("cells") { a.grid().titles().size == 2 }
        a.select("First", "Second")
        a.click(R.id.archiveMergeButton)
        // Choosing the ink option joins both pages into one.
        clickPopup(R.id.mergeInk)
        // Waited on, since the join is checked only after it completes.
        waitFor("ink merged") { vm.getDocument(second.id)!!.associatedFolderId == KDIFolderVM.erasedFolderId }
        val kept = vm.getDocument(first.id)!!
        assertEquals(1, kept.pages.size)
        // Notes are joined with a newline, and the kept page's ink file holds both strokes.
        assertEquals("n1\nn2", kept.note)
        assertEquals(2, InkLoader().load(File(app.getExternalFilesDir(null), kept.pages[0]!!.inkData.inkFilePath)).traces().size)
    }

    @Test
    fun moveSendsTheSelectionToTheFolderChosen() {
        val work = KDIFolderVM().createFolder("Work", false)
        KDIFolderVM().createFolder("Home", false)
        val d = doc("Doc")
        val a = archive()
        waitFor("cell") { a.grid().titles() == listOf("Doc") }
        a.select("Doc")
        a.click(R.id.archiveMoveButton)
        // The move button starts MoveToFolderActivity for a result.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(MoveToFolderActivity::class.java.name, req.intent.component!!.className)

        // Built from the same intent, so it receives the selection.
        val move = Robolectric.buildActivity(MoveToFolderActivity::class.java, req.intent).setup().get()
        idle()
        val list = move.findViewById<RecyclerView>(R.id.moveToRecyclerView)
        // Folders are expected to be listed by name, Home before Work.
        assertEquals(listOf("Home", "Work"), list.folderRows())
        list.folderRow("Work").performClick()
        assertTrue(move.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(move).resultCode)
        // Robolectric does not pass results between activities, so the result is fed back by hand
        // before the folder is checked.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(move).resultIntent); idle()
        assertEquals(work.id, vm.getDocument(d.id)!!.associatedFolderId)
        assertTrue(KDIFolderVM().getFolder(work.id)!!.documents.any { it.id == d.id })
        waitFor("left the inbox") { a.grid().titles().isEmpty() }
    }

    @Test
    fun flagDialogFlagsTheSelection() {
        val d = doc("Doc")
        val a = archive()
        waitFor("cell") { a.grid().titles() == listOf("Doc") }
        a.select("Doc")
        a.click(R.id.archiveFlagButton)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Tapping a flag in the dialog applies it, closes the dialog and ends multi-select.
        dialog.findViewById<FlagSelector>(R.id.selector).getChildAt(KDIFlag.BLUE.ordinal).performClick(); idle()
        assertFalse(dialog.isShowing)
        assertEquals(KDIFlag.BLUE.ordinal, vm.getDocument(d.id)!!.flag)
        assertFalse(a.frag().multiSelectionMode)
        waitFor("flag dot") { a.grid().cell("Doc").findViewById<View>(R.id.archiveDocFlagView).visibility == View.VISIBLE }
    }

    @Test
    fun deleteSendsTheSelectionToErased() {
        val d = doc("Doc"); doc("Kept")
        val a = archive()
        waitFor("cells") { a.grid().titles().size == 2 }
        a.select("Doc")
        a.click(R.id.archiveDeleteButton)
        // The delete button only opens a popup; its archiveDelete item performs the deletion.
        clickPopup(R.id.archiveDelete)
        // Deleting moves the document into the erased folder.
        assertEquals(KDIFolderVM.erasedFolderId, vm.getDocument(d.id)!!.associatedFolderId)
        assertTrue(KDIFolderVM().erasedFolder()!!.documents.any { it.id == d.id })
        waitFor("gone from the inbox") { a.grid().titles() == listOf("Kept") }
    }

    @Test
    fun settingsScreenStoresThePreferencesTheAppReads() {
        val a = archive()
        a.findViewById<View>(R.id.settingsButton).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // Opened directly, since the click above only records the intent.
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()
        val f = s.supportFragmentManager.fragments.filterIsInstance<PreferenceFragmentCompat>().first()
        val prefs = KDISharedPrefs(app)
        // Defaults: captions on, auto-scroll and crash reports off, export size 1000.
        assertTrue(prefs.captionImages)
        // Each click toggles the switch and stores it under the key that the matching
        // KDISharedPrefs property reads.
        f.findPreference<SwitchPreferenceCompat>("pref_caption_images")!!.performClick()
        assertFalse(prefs.captionImages)
        f.findPreference<SwitchPreferenceCompat>("pref_auto_scroll")!!.performClick()
        assertTrue(prefs.autoScroll)
        f.findPreference<SwitchPreferenceCompat>("pref_report_crashes")!!.performClick()
        assertTrue(prefs.reportCrashes)
        val size = f.findPreference<ListPreference>("pref_ink_export_size")!!
        assertEquals("1000", size.value)
        // The list value is stored as text, and inkExportDimen reads it back as the number 3000.
        size.value = "3000"
        assertEquals(3000, prefs.inkExportDimen)
    }
}
