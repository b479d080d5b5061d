/*
 * Builds real documents through one KDIDocumentVM, then drives the document viewer, the archive
 * and PDFGeneratorVM under Robolectric. Page images are written as small PNGs, and ink files are
 * made from the bundled note.ink asset, all in the app's external files directory. page() makes a
 * page's files and doc() stores a document with its pages. open() launches the viewer, and idle()
 * and waitFor() run the main looper until queued or background work has landed. The shared time
 * counter gives every page unique file names and every document a later creation date than the one
 * before. The tests check stored page ids, started intents, toasts and the bytes of shared files.
 */
package com.dallero.blackboard

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dallero.blackboard.activities.ArchiveActivity
import com.dallero.blackboard.activities.ArchiveFragment
import com.dallero.blackboard.activities.CameraCaptureActivity
import com.dallero.blackboard.activities.DocumentViewerActivity
import com.dallero.blackboard.activities.ImageEditorActivity
import com.dallero.blackboard.activities.SaveCaptureActivity
import com.dallero.blackboard.adapters.DocumentDoubleViewPagerAdapter
import com.dallero.blackboard.archive.clickLatestPopupItem
import com.dallero.blackboard.data.erasedFolder
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIInkData
import com.dallero.blackboard.model.KDIPage
import com.dallero.blackboard.sync.inking.InkLoader
import com.dallero.blackboard.sync.inking.MutableInkFile
import com.dallero.blackboard.sync.inking.Point
import com.dallero.blackboard.sync.inking.Trace
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.utilities.KDISharedPrefs
import com.dallero.blackboard.viewmodel.KDIDocumentVM
import com.dallero.blackboard.viewmodel.KDIFolderVM
import com.dallero.blackboard.viewmodel.PDFGeneratorVM
import com.dallero.blackboard.views.InkCapablePhotoView
import com.emoiluj.doubleviewpager.DoubleViewPager
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import androidx.core.content.FileProvider
import java.io.File
import java.util.Date

/** The document viewer, the PDF of a document and sharing: documents of image and ink pages. */
@RunWith(RobolectricTestRunner::class)
class DocumentViewerTest {
    /**
     * Both are getters, read again on each use. Pages store their file paths as bare names
     * relative to ext, as File(ext, page.baseImagePath) in the deletion test relies on.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val ext get() = app.getExternalFilesDir(null)!!
    /**
     * A single view model instance serves the whole test; every read of the store goes through it.
     */
    private val vm = KDIDocumentVM()
    /**
     * Each use bumps this counter. It makes page file names unique and gives each new document a
     * later dateCreated, so a document made later counts as newer.
     */
    private var time = 1_600_000_000_000L

    /**
     * Runs before each test.
     */
    @Before
    fun setUp() {
        // FileProvider keeps its roots per process; this test's directories are new.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // The erased folder's id is found once per process; give this test's store that folder.
        erasedFolder()
    }

    /**
     * Writes a solid 60 by 80 bitmap as a PNG named name in ext and returns only that name,
     * because pages hold names, not full paths.
     */
    private fun png(name: String, color: Int): String {
        val bmp = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        File(ext, name).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return name
    }

    /**
     * Starts from the note.ink asset and appends one trace of 21 points, with x rising from 1000
     * by 400 and y from 2000 by 300 (the last point is 9000, 8000), then saves it into ext.
     */
    private fun ink(name: String): String {
        val ink = MutableInkFile(app.assets.open("note.ink"), 1, "test")
        ink.addTrace(Trace((0..20).map { Point(x = 1000 + it * 400, y = 2000 + it * 300, f = 600, t = it.toLong()) }))
        InkLoader().save(File(ext, name), ink)
        return name
    }

    /** Kinds: "img" image page, "ann" image with ink, "ink" ink only, "enh" enhanced image. */
    private fun page(kind: String): KDIPage = KDIPage().apply {
        // For example, a counter of 5 gives p5_base.png and p5_combined.png, and the counter moves
        // on to 6.
        val n = "p${time++}"
        baseImagePath = png("${n}_base.png", Color.LTGRAY)
        combinedImagePath = png("${n}_combined.png", Color.GRAY)
        if (kind == "enh") enhanceLevel = 2
        // Pages of kind "ann" and "ink" both get an ink file; only "ink" is marked ink-only, and
        // "img" and "enh" carry no ink data.
        if (kind == "ann" || kind == "ink") realmInkData = KDIInkData().apply {
            inkFilePath = ink("${n}_ink.ink")
            isOnlyInk = kind == "ink"
        }
    }

    /**
     * Creates the document first and then adds the pages in the order given, so kinds[0] becomes
     * page 0.
     */
    private fun doc(title: String, vararg kinds: String): KDIDocument {
        val d = vm.createNewDocument(KDIDocument().apply { this.title = title; dateCreated = Date(time++) }, null, null)
        kinds.forEach { vm.addPageToDocument(d.id, page(it)) }
        // Reads the document back after the pages are added, so the caller works with what the
        // store now holds.
        return vm.getDocument(d.id)!!
    }

    /**
     * Runs the tasks queued on the main looper, which is where posted UI work runs in these tests.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls cond for up to 20 s, idling the main looper and sleeping 10 ms each round, for work
     * that finishes off the main thread. On timeout the assertion fails with the label. The last
     * idle lets UI work posted as cond turned true run before the caller asserts.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(10)
        }
        idle()
    }

    /**
     * Passes the document id as an extra, takes the activity through its full start-up and then
     * idles so its first load is shown.
     */
    private fun open(docId: String): DocumentViewerActivity {
        val i = Intent(app, DocumentViewerActivity::class.java).putExtra(ExtraKeyStrings.DOCUMENT_ID, docId)
        return Robolectric.buildActivity(DocumentViewerActivity::class.java, i).setup().get().also { idle() }
    }

    private fun DocumentViewerActivity.pager() = findViewById<DoubleViewPager>(R.id.docViewerViewPager)
    private fun DocumentViewerActivity.adapter() = pager().adapter as DocumentDoubleViewPagerAdapter
    /**
     * Idles after the click so that handlers it posts have run before the next assertion; it
     * returns performClick's result.
     */
    private fun DocumentViewerActivity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    /** Clicks the item of the popup menu shown last. */
    private fun clickMenu(itemId: Int) {
        clickLatestPopupItem(itemId)
        idle()
    }

    /**
     * Always reads from the store, so it sees moves and deletions done by the viewer.
     */
    private fun pageIds(docId: String) = vm.getDocument(docId)!!.pages.map { it.id }

    @Test
    fun viewerOpensOnTheDocumentAndPagesAcrossAndDown() {
        val a = doc("A", "img", "ann", "ink")
        val b = doc("B", "img")
        val v = open(a.id)
        // Newest first: B, then A.
        assertEquals(1, v.pager().currentItem)
        assertEquals(a.id, v.currentDocument().id)
        // A has three pages, so this button reads "more" and opens a menu instead of deleting.
        assertEquals(v.getString(R.string.more), v.findViewById<Button>(R.id.docViewerDeleteButton).text.toString())
        // Down to A's third page: its view shows that page with its counter.
        v.adapter().scrollToPage(1, 2)
        idle()
        assertEquals(2, v.currentPageIndex())
        assertEquals(a.pages[2]!!.id, v.currentPage().id)
        // A column keeps several page views as children, so the test searches for the one bound to
        // the page it expects.
        val column = v.adapter().getVerticalPager(1)!!
        val shown = (0 until column.childCount).map { column.getChildAt(it) }
                .first { (it.findViewById<InkCapablePhotoView>(R.id.docFragImageView)).kdiPage?.id == a.pages[2]!!.id }
        // The counter is one-based: page index 2 of 3 reads 3 / 3.
        assertEquals(v.getString(R.string.page) + " 3 / 3", shown.findViewById<TextView>(R.id.pageCounterTV).text.toString())
        v.click(R.id.docViewerEditPageButton)
        shadowOf(v).nextStartedActivity.let {
            assertEquals(ImageEditorActivity::class.java.name, it.component!!.className)
            assertEquals(a.pages[2]!!.id, it.getStringExtra(ExtraKeyStrings.PAGE_ID))
        }
        // Across to B: one page, so the button deletes.
        v.pager().currentItem = 0
        idle()
        assertEquals(b.id, v.currentDocument().id)
        assertEquals(v.getString(R.string.delete), v.findViewById<Button>(R.id.docViewerDeleteButton).text.toString())
        // Adding a page starts the camera for the document in view; the info button then opens the
        // save screen for the same document.
        v.click(R.id.docViewerAddPageButton)
        shadowOf(v).nextStartedActivity.let {
            assertEquals(CameraCaptureActivity::class.java.name, it.component!!.className)
            assertEquals(b.id, it.getStringExtra(ExtraKeyStrings.DOCUMENT_ID))
        }
        v.click(R.id.docViewerInfoButton)
        shadowOf(v).nextStartedActivity.let {
            assertEquals(SaveCaptureActivity::class.java.name, it.component!!.className)
            assertEquals(b.id, it.getStringExtra(ExtraKeyStrings.DOCUMENT_ID))
        }
    }

    @Test
    fun aPageViewShowsOnlyTheInkOfItsPage() {
        // The view is laid out at 60 by 80 so that draw() has an area to paint.
        val v = InkCapablePhotoView(app).apply { setImageBitmap(Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888)); layout(0, 0, 60, 80) }
        // Draws the view into a fresh bitmap and counts, over its 4800 pixels, those that are not
        // white; a count above zero is taken as ink drawn.
        fun inked() = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
                .let { b -> (0 until 60 * 80).count { b.getPixel(it % 60, it / 60) != Color.WHITE } }
        v.kdiPage = page("ann")
        // The ink loads asynchronously, so the check polls.
        waitFor("ink shown") { inked() > 0 }
        v.kdiPage = page("img")
        // No wait here: showing a page without ink must clear the previous page's ink at once.
        assertEquals(0, inked())
        // A page whose ink file is missing is shown without ink; no error reaches Rx's global handler.
        val errors = mutableListOf<Throwable>()
        RxJavaPlugins.setErrorHandler { errors.add(it) }
        try {
            v.kdiPage = KDIPage().apply { realmInkData = KDIInkData().apply { inkFilePath = "missing.ink" } }
            // About a second of looping, to give the background load time to fail.
            repeat(100) { idle(); Thread.sleep(10) }
            assertEquals(listOf<Throwable>(), errors)
            assertEquals(0, inked())
        } finally {
            // The reset runs in finally so that the handler cannot leak into later tests.
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun aChangeToTheShownDocumentKeepsItShown() {
        // Auto-scroll is on for this test, and the viewer must still keep the document in view
        // when the list changes.
        KDISharedPrefs(app).autoScroll = true
        val a = doc("A", "img", "img")
        doc("B", "img")
        val v = open(a.id)
        // A page added from the camera to A, with B before it in the list.
        vm.addPageToDocument(a.id, page("img"))
        idle()
        assertEquals(a.id, v.currentDocument().id)
        // A stays at index 1, since B is still newer.
        assertEquals(1, v.pager().currentItem)
        // On the newest document, a newer one arriving is shown.
        v.pager().currentItem = 0
        idle()
        // C is newest and takes index 0, the position the viewer was showing, so the viewer moves
        // to it.
        val c = doc("C", "img")
        idle()
        assertEquals(c.id, v.currentDocument().id)
    }

    @Test
    fun deletePageThenDocument() {
        val a = doc("A", "img", "ink", "img")
        val b = doc("B", "img")
        val v = open(a.id)
        val ids = pageIds(a.id)
        val gone = File(ext, a.pages[1]!!.baseImagePath)
        // Page index 1 of A is its ink-only page, whose base image should leave the disk.
        v.adapter().scrollToPage(1, 1)
        v.click(R.id.docViewerDeleteButton)
        clickMenu(R.id.delete_page)
        assertEquals(listOf(ids[0], ids[2]), pageIds(a.id))
        // After index 1 is removed, the viewer is on index 0.
        assertEquals(0, v.currentPageIndex())
        assertFalse(gone.exists())
        // Down to one page: the button deletes directly, and the document goes to Erased.
        v.click(R.id.docViewerDeleteButton)
        // A now has two pages; deleting the one in view leaves one.
        clickMenu(R.id.delete_page)
        assertEquals(v.getString(R.string.delete), v.findViewById<Button>(R.id.docViewerDeleteButton).text.toString())
        v.click(R.id.docViewerDeleteButton)
        // No idle after this click: the measure below must run before the posted change handling
        // does.
        clickLatestPopupItem(R.id.delete_doc)
        // A layout before the change listener runs (a page image arriving, say) finds the count
        // the pager was told of.
        v.pager().run { forceLayout(); measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)) }
        idle()
        // Deleting a document moves it into the erased folder; it stays in the store.
        assertEquals(KDIFolderVM.erasedFolderId, vm.getDocument(a.id)!!.associatedFolderId)
        // Only B is left in the viewer.
        assertEquals(1, v.adapter().count)
        assertEquals(b.id, v.currentDocument().id)
        assertFalse(v.isFinishing)
        // The last document deleted closes the viewer.
        v.click(R.id.docViewerDeleteButton)
        clickMenu(R.id.delete_doc)
        assertTrue(v.isFinishing)
    }

    @Test
    fun movePageAndSplitAfterAndBefore() {
        // Page indices: 0 img, 1 ann, 2 ink, 3 img, 4 img.
        val a = doc("A", "img", "ann", "ink", "img", "img")
        val ids = pageIds(a.id)
        val v = open(a.id)
        val made = mutableListOf<String>()
        // The documents made so far, in the order they were made.
        fun newDocs(): List<KDIDocument> {
            vm.getAllDocs().map { it.id }.filter { it != a.id && it !in made }.forEach { made.add(it) }
            return made.map { vm.getDocument(it)!! }
        }
        // Move page 2 into a new document.
        v.adapter().scrollToPage(0, 1)
        v.click(R.id.docViewerDeleteButton)
        clickMenu(R.id.move_page)
        // Moves run off the main thread, so the test polls for both effects.
        waitFor("move") { newDocs().size == 1 && pageIds(a.id).size == 4 }
        assertEquals(listOf(ids[0], ids[2], ids[3], ids[4]), pageIds(a.id))
        assertEquals(listOf(ids[1]), newDocs()[0].pages.map { it.id })
        // The new document takes A's title.
        assertEquals("A", newDocs()[0].title)
        // Split after the (now) second page: the last two pages go.
        v.pager().currentItem = v.adapter().indexOfDoc(a.id)
        idle()
        // A is now ids 0, 2, 3 and 4, so index 1 is ids[2] and a split after it moves ids[3] and
        // ids[4] out.
        v.adapter().scrollToPage(v.pager().currentItem, 1)
        v.click(R.id.docViewerDeleteButton)
        clickMenu(R.id.split_after)
        waitFor("split after") { newDocs().size == 2 && pageIds(a.id).size == 2 }
        assertEquals(listOf(ids[0], ids[2]), pageIds(a.id))
        assertEquals(listOf(ids[3], ids[4]), newDocs()[1].pages.map { it.id })
        // Split before the first page is refused; before the second one leaves one page each.
        v.adapter().scrollToPage(v.pager().currentItem, 0)
        v.click(R.id.docViewerDeleteButton)
        clickMenu(R.id.split_before)
        assertEquals(v.getString(R.string.cant_split_before_first), ShadowToast.getTextOfLatestToast())
        // A is now ids 0 and 2; a split before index 1 moves ids[2] out.
        v.adapter().scrollToPage(v.pager().currentItem, 1)
        v.click(R.id.docViewerDeleteButton)
        clickMenu(R.id.split_before)
        waitFor("split before") { newDocs().size == 3 && pageIds(a.id).size == 1 }
        assertEquals(listOf(ids[0]), pageIds(a.id))
        assertEquals(listOf(ids[2]), newDocs()[2].pages.map { it.id })
        assertEquals(a.id, v.currentDocument().id)
        // A, down to one page and last, gets the plain delete; deleting it shows the one before it.
        assertEquals(v.getString(R.string.delete), v.findViewById<Button>(R.id.docViewerDeleteButton).text.toString())
        // A is the oldest document, so it is the last in the pager.
        assertEquals(v.adapter().count - 1, v.pager().currentItem)
        val before = v.adapter().getDoc(v.pager().currentItem - 1)!!.id
        v.click(R.id.docViewerDeleteButton)
        clickMenu(R.id.delete_doc)
        assertEquals(before, v.currentDocument().id)
    }

    /** Waits for the share chooser that [a] starts and returns the intent handed to it. */
    private fun chooser(a: android.app.Activity): Intent {
        var started: Intent? = null
        // Every poll takes one intent off the queue, so intents started before the chooser are
        // dropped.
        waitFor("share") { started = shadowOf(a).nextStartedActivity; started?.action == Intent.ACTION_CHOOSER }
        // The intent the user would share sits inside the chooser intent as its EXTRA_INTENT.
        return started!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /** Clicks share, picks [item], and returns the intent handed to the chooser. */
    private fun share(v: DocumentViewerActivity, item: Int): Intent {
        v.click(R.id.docViewerShareButton)
        clickMenu(item)
        // The progress bar shown while the files are prepared has to be hidden again once the
        // chooser starts.
        return chooser(v).also { assertEquals(View.INVISIBLE, v.findViewById<View>(R.id.progressBar).visibility) }
    }

    /**
     * A single send carries one stream URI; a multiple send carries a list.
     */
    private fun uris(i: Intent): List<Uri> =
            if (i.action == Intent.ACTION_SEND) listOf(i.getParcelableExtra(Intent.EXTRA_STREAM)!!)
            else i.getParcelableArrayListExtra(Intent.EXTRA_STREAM)!!

    /**
     * Reads through the content resolver, as a receiving app would through the shared URI.
     */
    private fun bytes(uri: Uri) = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    /**
     * ISO-8859-1 maps every byte to one character, so binary streams survive decoding. The word
     * boundary keeps "/Pages" from being counted.
     */
    private fun pdfPages(data: ByteArray) = Regex("/Type\\s*/Page\\b").findAll(String(data, Charsets.ISO_8859_1)).count()

    @Test
    fun shareDocumentAsPdfPageAsImageAndPagesAsImages() {
        // The slash in the title "A/B" becomes "_" in the file name.
        val a = doc("A/B", "enh", "ann", "ink", "img")
        val v = open(a.id)
        val pdf = share(v, R.id.share_doc_pdf)
        assertEquals(Intent.ACTION_SEND, pdf.action)
        assertEquals("application/pdf", pdf.type)
        assertTrue(uris(pdf)[0].toString().endsWith("A_B.pdf"))
        val data = bytes(uris(pdf)[0])
        assertTrue(String(data, 0, 5, Charsets.ISO_8859_1) == "%PDF-")
        // One PDF page for each of the four pages, whatever their kind.
        assertEquals(4, pdfPages(data))

        // The only document is at pager index 0, and page 3 is its plain image page.
        v.adapter().scrollToPage(0, 3)
        val one = share(v, R.id.share_doc_page)
        assertEquals("image/*", one.type)
        // The single page is shared as its combined image file.
        assertTrue(uris(one)[0].toString().endsWith(a.pages[3]!!.combinedImagePath))
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, one.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // All pages: the ink-only one is drawn at the ink export size.
        KDISharedPrefs(app).inkExportDimen = 1000
        val all = share(v, R.id.share_doc_images)
        assertEquals(Intent.ACTION_SEND_MULTIPLE, all.action)
        val images = uris(all).map { android.graphics.BitmapFactory.decodeByteArray(bytes(it), 0, bytes(it).size) }
        assertEquals(4, images.size)
        // Index 0 is the enhanced image page, kept at its own 60 px width; index 2 is the ink-only
        // page.
        assertEquals(60, images[0].width)
        assertEquals(1000, Math.max(images[2].width, images[2].height))
    }

    @Test
    fun pdfHasALetterPagePerImagePageAndAnInkSizedPageForInkOnly() {
        val cache = app.cacheDir
        // One cached PDF is 49 hours old and one is 1 hour old; generating a PDF removes the first
        // and keeps the second.
        val old = File(cache, "old.pdf").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 49 * 3600_000L) }
        val recent = File(cache, "recent.pdf").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 3600_000L) }
        val a = doc("Notes", "img", "ann", "ink")
        val legacy = page("img").apply { realmAnnotationsAreLegacy = true }
        vm.addPageToDocument(a.id, legacy)
        // An untitled document with a single ink-only page.
        val b = doc("", "ink")

        assertEquals("Notes.pdf", PDFGeneratorVM().createPDFFromDocument(app, listOf(a.id)).name)
        val file = PDFGeneratorVM().createPDFFromDocument(app, listOf(a.id, b.id))
        // With two documents, the name is the first title plus "_combined".
        assertEquals("Notes_combined.pdf", file.name)
        val text = String(file.readBytes(), Charsets.ISO_8859_1)
        // Five pages: A's four, including the legacy page, plus B's one.
        assertEquals(5, pdfPages(file.readBytes()))
        // Collects each page's MediaBox as width x height in points.
        val boxes = Regex("/MediaBox\\s*\\[\\s*0 0 ([0-9.]+) ([0-9.]+)\\s*]").findAll(text).map { it.groupValues[1] + "x" + it.groupValues[2] }.toList()
        // 612 by 792 points is US Letter (8.5 by 11 in at 72 points per inch). A's three image
        // pages get it; the two ink-only pages do not.
        assertEquals(3, boxes.count { it == "612x792" })
        assertTrue(boxes.any { it != "612x792" })
        assertFalse(old.exists())
        assertTrue(recent.exists())
        // Same title again: a new name; an untitled document is "untitled".
        assertEquals("Notes (1).pdf", PDFGeneratorVM().createPDFFromDocument(app, listOf(a.id)).name)
        assertEquals("untitled.pdf", PDFGeneratorVM().createPDFFromDocument(app, listOf(b.id)).name)
    }

    @Test
    fun shareSelectedDocumentsFromTheArchive() {
        // Marks onboarding as done, so the archive opens without the consent screen, the
        // walkthrough or the registration prompt in the way.
        KDISharedPrefs(app).apply { firstRun = false; havePromptedToRegister = true; consentCollected = true }
        doc("One", "img")
        doc("Two", "ann", "ink")
        doc("Three", "img", "img", "img")
        val archive = Robolectric.buildActivity(ArchiveActivity::class.java).setup().get().also { idle() }
        val root = archive.supportFragmentManager.fragments.filterIsInstance<ArchiveFragment>().first().requireView()
        // A long click on the first title starts the selection, and taps add the rest. Share opens
        // the menu, and the chosen item's chooser intent is read back as the bytes of each stream.
        fun shareSelected(item: Int, vararg titles: String): List<ByteArray> {
            val grid = root.findViewById<RecyclerView>(R.id.archiveRecyclerView)
            // Only laid-out children of the grid are searched, so the titles must be on screen.
            fun cell(t: String) = (0 until grid.childCount).map { grid.getChildAt(it) }
                    .first { it.findViewById<TextView>(R.id.archiveDocTitleTV)?.text?.toString() == t }
            cell(titles[0]).performLongClick()
            titles.drop(1).forEach { cell(it).performClick() }
            root.findViewById<View>(R.id.archiveShareButton).performClick()
            idle()
            clickMenu(item)
            return uris(chooser(archive)).map { bytes(it) }
        }
        // Several PDFs: one per document, in the order selected.
        assertEquals(listOf(2, 3), shareSelected(R.id.archiveShareMultiPDF, "Two", "Three").map { pdfPages(it) })
        // One PDF of all of them.
        assertEquals(listOf(6), shareSelected(R.id.archiveSharePDF, "One", "Two", "Three").map { pdfPages(it) })
        // Images: one per page of every document.
        assertEquals(5, shareSelected(R.id.archiveShareImages, "Two", "Three").size)
        // One single-page document as its image.
        assertEquals(1, shareSelected(R.id.archiveShareImage, "One").size)
    }
}
