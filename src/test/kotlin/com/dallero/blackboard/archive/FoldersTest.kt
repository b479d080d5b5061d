/*
 * Exercises the archive's folders tab and the folder docs screen on the Robolectric host. Each
 * test seeds folders through KDIFolderVM and documents through the fixture's doc helper, then
 * opens the screen. It drives the screen with clicks, name dialogs and popup menus, and checks
 * both what the list shows and what the model stores. The helpers answerDialog and popupClick act
 * on the dialog or popup Robolectric recorded last, so each must follow the click that opened it.
 * setUp routes the io scheduler to the trampoline so folder deletion has finished before the next
 * assertion, and tearDown undoes that for later tests.
 */
package com.dallero.blackboard.archive

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dallero.blackboard.R
import com.dallero.blackboard.views.FlagSelector
import com.dallero.blackboard.views.KDIFlagView
import com.dallero.blackboard.activities.ArchiveActivity
import com.dallero.blackboard.activities.FolderDocsActivity
import com.dallero.blackboard.activities.FolderListFragment
import com.dallero.blackboard.activities.MoveToFolderActivity
import com.dallero.blackboard.model.KDIFlag
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.viewmodel.KDIFolderVM
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The folders tab, a folder's own archive, folder dialogs. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FoldersTest : ArchiveFixture() {

    @Before
    fun setUp() {
        prepare()
        // The folder dialog deletes on the io scheduler; run it where the test can wait for it.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    /**
     * Resetting clears every RxJava plugin hook, including the io handler installed in setUp, so
     * the trampoline does not carry over into other test classes run in the same JVM.
     */
    @After
    fun tearDown() = RxJavaPlugins.reset()

    /**
     * Opens the archive and selects ViewPager page index 1, which holds the FolderListFragment. It
     * idles so that fragment is created and laid out. first() throws if no such fragment is
     * attached, failing the test at once. It returns the fragment's root view so view lookups stay
     * inside this tab.
     */
    private fun foldersTab(): Pair<ArchiveActivity, View> {
        val a = archive()
        a.findViewById<ViewPager>(R.id.container).currentItem = 1
        idle()
        return a to a.supportFragmentManager.fragments.filterIsInstance<FolderListFragment>().first().requireView()
    }

    private fun View.list() = findViewById<RecyclerView>(R.id.archiveRecyclerView)
    /**
     * Reads the "N documents" subtitle of one of the fixed rows (gallery, flagged, erased), found
     * by the id of the row itself.
     */
    private fun View.subtitle(id: Int) = findViewById<View>(id).findViewById<TextView>(R.id.folderSubtitleTV).text.toString()

    /** The dialog shown last: types the name and presses the positive button. */
    private fun answerDialog(name: String) {
        // getLatestDialog is the dialog shown most recently, so this must be called straight after
        // the click that opens the name dialog; the cast fails if that dialog is not an
        // AlertDialog.
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.findViewById<EditText>(R.id.dialogFolderET)!!.setText(name)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets the main looper run what the positive button posted, such as the toast or
        // the list refresh, before the caller asserts.
        idle()
    }

    /**
     * Calls the latest popup's click listener directly with the item looked up by id, standing in
     * for a tap on that menu entry.
     */
    private fun popupClick(itemId: Int) {
        val p = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(p).onMenuItemClickListener.onMenuItemClick(p.menu.findItem(itemId))
        idle()
    }

    @Test
    fun foldersTabListsFixedRowsAndFoldersAndFiltersByName() {
        // Two folders, two documents in Work and one deleted inbox document; the deleted one must
        // count under the erased row, not in any folder.
        val work = KDIFolderVM().createFolder("Work", false)
        KDIFolderVM().createFolder("Home", false)
        doc("A", folder = work); doc("B", folder = work)
        vm.deleteDocument(doc("C").id)
        val (a, v) = foldersTab()
        // Rows come in name order, Home before Work, even though Work was created first.
        waitFor("rows") { v.list().folderRows() == listOf("Home", "Work") }
        // The subtitle keeps the plural form for any count, as the erased row's "1 documents" also
        // shows.
        assertEquals("2 documents", v.list().folderRow("Work").findViewById<TextView>(R.id.folderSubtitleTV).text.toString())
        assertEquals(a.getString(R.string.gallery_folder_name), v.findViewById<View>(R.id.galleryFolder).findViewById<TextView>(R.id.folderTitleTV).text.toString())
        assertEquals(a.getString(R.string.flagged_folder_name), v.findViewById<View>(R.id.flaggedFolder).findViewById<TextView>(R.id.folderTitleTV).text.toString())
        assertEquals("1 documents", v.subtitle(R.id.erasedFolder))

        // The archive's shared search field filters the folder rows as well; "Wo" matches only
        // Work.
        a.findViewById<EditText>(R.id.searchEditText).setText("Wo")
        waitFor("filtered") { v.list().folderRows() == listOf("Work") }

        // nextStartedActivity consumes each started intent, so the later read sees only the
        // flagged row's launch.
        v.list().folderRow("Work").performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(FolderDocsActivity::class.java.name, next.component!!.className)
        assertEquals(work.id, next.getStringExtra(ExtraKeyStrings.FOLDER_ID))
        v.findViewById<View>(R.id.flaggedFolder).performClick()
        assertEquals(FolderDocsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun folderDocsShowsTheFolderWithItsOwnSearchAndActions() {
        val work = KDIFolderVM().createFolder("Work", false)
        val a = doc("Apple", folder = work); doc("Pear", folder = work); doc("Inbox doc")
        // FOLDER_ID picks the folder to list, and QUERY_TITLE becomes the action bar title.
        val i = Intent(app, FolderDocsActivity::class.java)
                .putExtra(ExtraKeyStrings.FOLDER_ID, work.id).putExtra(ExtraKeyStrings.QUERY_TITLE, "Work")
        val f = Robolectric.buildActivity(FolderDocsActivity::class.java, i).setup().get()
        idle()
        assertEquals("Work", f.supportActionBar!!.title)
        // The inbox document is left out; the list is sorted because the grid's order is not what
        // is tested here.
        waitFor("folder docs") { f.grid().titles().sorted() == listOf("Apple", "Pear") }

        // Walks the view tree depth first for the first SearchView, because it sits in the action
        // bar rather than under a known id.
        fun find(v: View): SearchView? = v as? SearchView ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val search = find(f.window.decorView)!!
        // Passing false changes the query text without submitting, and the grid filters as the
        // text changes. "app" matching Apple shows the match ignores case.
        search.setQuery("app", false)
        waitFor("searched") { f.grid().titles() == listOf("Apple") }

        // Same actions as the inbox; Back first leaves multi-select, then clears the search.
        f.select("Apple")
        // The move button starts MoveToFolderActivity for a result. That screen is built from the
        // same intent, so it sees the selected document.
        f.click(R.id.archiveMoveButton)
        val req = shadowOf(f).nextStartedActivityForResult
        val move = Robolectric.buildActivity(MoveToFolderActivity::class.java, req.intent).setup().get()
        move.findViewById<View>(R.id.removeFromFoldersButton).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(move).resultCode)
        // Hands the move screen's result back to the folder screen, as the framework would after
        // that screen finishes.
        shadowOf(f).receiveResult(req.intent, Activity.RESULT_OK, shadowOf(move).resultIntent); idle()
        // Removing from folders sets associatedFolderId to an empty string and drops the document
        // from the folder's own list. The grid, still filtered by "app", then shows nothing.
        assertEquals("", vm.getDocument(a.id)!!.associatedFolderId)
        assertFalse(KDIFolderVM().getFolder(work.id)!!.documents.any { it.id == a.id })
        waitFor("removed") { f.grid().titles().isEmpty() }

        // Checking the first flag chip adds a flag filter, so the first Back has both a search and
        // a flag to clear.
        val flag = f.findViewById<FlagSelector>(R.id.archiveFilterFlags).getChildAt(0) as KDIFlagView
        flag.performClick(); idle()
        f.onBackPressed(); idle()
        // One Back clears both filters, and only Pear remains since Apple has left the folder; the
        // screen stays open.
        waitFor("filters cleared") { f.grid().titles() == listOf("Pear") }
        assertEquals("", search.query.toString())
        assertFalse(flag.isChecked)
        assertFalse(f.isFinishing)
        // With no filter left to clear, Back finishes the screen.
        f.onBackPressed(); idle()
        assertTrue(f.isFinishing)
    }

    @Test
    fun createFolderTrimsAndRefusesEmptyOrTakenNames() {
        KDIFolderVM().createFolder("Work", false)
        val (_, v) = foldersTab()
        v.findViewById<View>(R.id.createFolder).performClick(); idle()
        // A name of only spaces trims to empty and is refused with the folder_name toast.
        answerDialog("   ")
        assertEquals(app.getString(R.string.folder_name), ShadowToast.getTextOfLatestToast())
        v.findViewById<View>(R.id.createFolder).performClick(); idle()
        // " Work " trims to a name already taken, so the folder_exist toast appears and the folder
        // count stays at one.
        answerDialog(" Work ")
        assertEquals(app.getString(R.string.folder_exist), ShadowToast.getTextOfLatestToast())
        assertEquals(1, KDIFolderVM().getAllFolders().size)
        v.findViewById<View>(R.id.createFolder).performClick(); idle()
        // The name is stored trimmed, and the new row sorts before Work.
        answerDialog("  Notes ")
        waitFor("new row") { v.list().folderRows() == listOf("Notes", "Work") }
    }

    @Test
    fun renameAndDeleteFolderFromItsRow() {
        val work = KDIFolderVM().createFolder("Work", false)
        val d = doc("In work", folder = work)
        val (_, v) = foldersTab()
        waitFor("row") { v.list().folderRows() == listOf("Work") }
        // A long press opens the row's popup; its rename item opens the same name dialog that
        // create uses.
        v.list().folderRow("Work").performLongClick(); idle()
        popupClick(R.id.folderListRename)
        answerDialog("Job")
        waitFor("renamed") { v.list().folderRows() == listOf("Job") }

        v.list().folderRow("Job").performLongClick(); idle()
        // Delete asks for confirmation first. The positive button deletes on the io scheduler,
        // which runs in place here, so the folder is gone once the click returns.
        popupClick(R.id.folderListDelete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("deleted") { v.list().folderRows().isEmpty() }
        assertNull(KDIFolderVM().getFolder(work.id))
        // Documents of a deleted folder move to the erased folder rather than back to the inbox.
        assertEquals(KDIFolderVM.erasedFolderId, vm.getDocument(d.id)!!.associatedFolderId)
    }

    @Test
    fun longPressOnErasedEmptiesIt() {
        val gone = doc("Gone")
        // The image path is read while the document still exists, so the test can check the file
        // is removed later.
        val image = File(app.getExternalFilesDir(null), gone.pages[0]!!.combinedImagePath)
        // Deleting moves Gone into the erased folder, giving the count of one checked below; Kept
        // is never deleted.
        vm.deleteDocument(gone.id)
        val kept = doc("Kept", flag = KDIFlag.RED)
        val (_, v) = foldersTab()
        assertEquals("1 documents", v.subtitle(R.id.erasedFolder))
        v.findViewById<View>(R.id.erasedFolder).performLongClick(); idle()
        // Emptying the erased folder removes Gone from the store and its page image from disk, and
        // leaves Kept as it was.
        popupClick(R.id.emptyErasedFolder)
        assertNull(vm.getDocument(gone.id))
        assertFalse(image.exists())
        assertEquals("Kept", vm.getDocument(kept.id)!!.title)
        waitFor("count") { v.subtitle(R.id.erasedFolder) == "0 documents" }
    }
}
