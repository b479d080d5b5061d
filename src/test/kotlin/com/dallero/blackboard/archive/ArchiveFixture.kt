/*
 * Base class for the archive tests. It builds documents and folders through KDIDocumentVM, writes
 * real PNG and ink files into the external files dir, and provides helpers that open
 * ArchiveActivity, pump the main looper and find grid cells by the text of their TextViews.
 * Subclasses call prepare() in @Before, before creating any data. The counter n is shared by file
 * names and creation timestamps, so each file name and each document's time within a test is
 * distinct.
 */
package com.dallero.blackboard.archive

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dallero.blackboard.R
import com.dallero.blackboard.activities.ArchiveActivity
import com.dallero.blackboard.activities.ArchiveFragment
import com.dallero.blackboard.data.erasedFolder
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIFlag
import com.dallero.blackboard.model.KDIFolder
import com.dallero.blackboard.model.KDIInkData
import com.dallero.blackboard.model.KDIPage
import com.dallero.blackboard.sync.inking.InkLoader
import com.dallero.blackboard.sync.inking.MutableInkFile
import com.dallero.blackboard.sync.inking.Point
import com.dallero.blackboard.sync.inking.Trace
import com.dallero.blackboard.utilities.KDISharedPrefs
import com.dallero.blackboard.viewmodel.KDIDocumentVM
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Calendar
import java.util.Date

/** Documents and folders made through the app's view models, and ways to read the archive screens. */
open class ArchiveFixture {
    protected val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new fixture instance for each test, so each test has its own view model.
     */
    protected val vm = KDIDocumentVM()
    /**
     * Post-incremented for every PNG, ink file and document, so it only grows within a test.
     */
    private var n = 0
    /**
     * Today at 12:00 local time, with the current seconds kept. Document dates are offset from it
     * in whole days, so documents with the same daysAgo fall on the same calendar day.
     */
    private val noon = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0) }.timeInMillis

    /** Quiet start: no walkthrough, registration prompt or consent screen; the store has its erased folder. */
    protected fun prepare() {
        // Must run before doc() and archive(), since documents get moved into the erased folder by
        // merge and delete.
        KDISharedPrefs(app).apply { firstRun = false; havePromptedToRegister = true; consentCollected = true }
        erasedFolder()
    }

    private fun png(): String {
        val name = "archive_${n++}.png"
        // A 30×40 solid gray bitmap is enough for a thumbnail to decode; PNG is lossless, so the
        // quality value of 100 does not change the output.
        val bmp = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        File(app.getExternalFilesDir(null), name).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Returns the bare file name. Pages store this name, and readers resolve it against the
        // external files dir, as the ink check in ArchiveTest does.
        return name
    }

    protected fun doc(title: String, daysAgo: Int = 0, pages: Int = 1, flag: KDIFlag? = null,
                      note: String = "", folder: KDIFolder? = null): KDIDocument {
        val d = vm.createNewDocument(KDIDocument().apply {
            // A null flag is stored as -1, otherwise the flag's ordinal.
            this.title = title; this.note = note; this.flag = flag?.ordinal ?: -1
            // Example: with daysAgo 1 and n 3 the date is noon minus 86,400,000 ms plus 3,000 ms.
            // Later documents of the same day are therefore newer, and the inbox lists them first.
            dateCreated = Date(noon - daysAgo * 86_400_000L + 1000L * n++)
        }, null, folder)
        // Each page gets its own new PNG as its combined image.
        repeat(pages) { vm.addPageToDocument(d.id, KDIPage().apply { combinedImagePath = png() }) }
        // Reloaded so the returned document includes the pages just added; the non-null assertion
        // fails if it is missing.
        return vm.getDocument(d.id)!!
    }

    /** A document of one ink-only page holding one stroke. */
    protected fun inkDoc(title: String, note: String): KDIDocument {
        val d = doc(title, note = note, pages = 0)
        val ink = MutableInkFile(app.assets.open("note.ink"), 1, "test")
        // One stroke of 11 points with x running from 1000 to 4000 in steps of 300, y fixed at
        // 2000, f at 600 and t from 0 to 10.
        ink.addTrace(Trace((0..10).map { Point(x = 1000 + it * 300, y = 2000, f = 600, t = it.toLong()) }))
        val name = "archive_${n++}.ink"
        InkLoader().save(File(app.getExternalFilesDir(null), name), ink)
        vm.addPageToDocument(d.id, KDIPage().apply {
            baseImagePath = png(); drawingImagePath = png(); combinedImagePath = png()
            // isOnlyInk marks the page as ink-only, which is what the merge popup's ink option
            // relies on in ArchiveTest.
            realmInkData = KDIInkData().apply { inkFilePath = name; isOnlyInk = true }
        })
        return vm.getDocument(d.id)!!
    }

    /**
     * Advances the paused main looper by 20 ms, running whatever is due by then.
     */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Waits on real time too: the filters are debounced on RxJava's computation scheduler. */
    protected fun waitFor(what: String, cond: () -> Boolean) {
        // 10 seconds of real time, not looper time.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            // The condition is checked before the deadline, so a condition that holds on the last
            // pass still succeeds.
            if (cond()) return
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * setup() creates and resumes the activity, and idle() then runs the work it posted.
     */
    protected fun archive(i: Intent = Intent(app, ArchiveActivity::class.java)): ArchiveActivity =
            Robolectric.buildActivity(ArchiveActivity::class.java, i).setup().get().also { idle() }

    /**
     * Takes the first attached ArchiveFragment; first() throws if none is attached.
     */
    protected fun FragmentActivity.frag() = supportFragmentManager.fragments.filterIsInstance<ArchiveFragment>().first()
    protected fun FragmentActivity.grid(): RecyclerView = frag().requireView().findViewById(R.id.archiveRecyclerView)
    protected fun FragmentActivity.click(id: Int) { frag().requireView().findViewById<View>(id).performClick(); idle() }

    /**
     * Reads only the children currently laid out, in order. mapNotNull skips rows without that
     * TextView, such as day headers when reading titles.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    /** Titles of the document cells shown, top to bottom. */
    protected fun RecyclerView.titles() = texts(R.id.archiveDocTitleTV)
    protected fun RecyclerView.headers() = texts(R.id.archiveHeaderDay)
    /**
     * first() throws if no laid-out cell has that title.
     */
    protected fun RecyclerView.cell(title: String): View = (0 until childCount).map { getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.archiveDocTitleTV)?.text?.toString() == title }
    /** Folder rows (save_doc_folder) of a list, by title. */
    protected fun RecyclerView.folderRows() = texts(R.id.folderTitleTV)
    /**
     * Unlike cell(), this has no safe call, so every row in the list must have folderTitleTV.
     */
    protected fun RecyclerView.folderRow(name: String): View = (0 until childCount).map { getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.folderTitleTV).text.toString() == name }

    /** Long-presses the first title (entering multi-select) and taps the others. */
    protected fun FragmentActivity.select(vararg titles: String) {
        // The long press enters multi-select, so the later plain clicks add cells to the selection
        // instead of opening them.
        grid().cell(titles[0]).performLongClick()
        titles.drop(1).forEach { grid().cell(it).performClick() }
        idle()
    }

    /** Clicks an item of the AppCompat popup menu shown last. */
    protected fun clickPopup(itemId: Int) {
        clickLatestPopupItem(itemId)
        idle()
    }

}

/** Clicks the item [itemId] of the popup menu shown last (AppCompat popups are list views in a popup window). */
fun clickLatestPopupItem(itemId: Int) {
    // Searches the view tree depth-first and returns the first ListView found, or null.
    fun list(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
    // Throws if no popup has been shown or if its content holds no ListView.
    val lv = list(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)!!
    // Each adapter item is cast to MenuItem and matched by its id; first() throws if the id is
    // absent.
    val pos = (0 until lv.adapter.count).first { (lv.adapter.getItem(it) as MenuItem).itemId == itemId }
    // The item listener gets the position; the view and row id passed in are null and 0.
    lv.performItemClick(null, pos, 0)
}
