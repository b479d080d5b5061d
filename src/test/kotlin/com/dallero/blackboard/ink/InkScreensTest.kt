/*
 * These tests cover the line-width screen, splitting an ink-only page, and the rule that blocks
 * merging. inkDoc builds documents the way the app saves pen ink. For each page it writes an ink
 * file from the default.ink asset with penWidth and a given number of strokes, and renders the
 * page's three images through InkVM. traces() parses a page's ink file again, so the asserts
 * compare what is stored on disk. The split screen is driven through its slider, its back button
 * and its menu. The test polls until the screen finishes, because the save completes after the
 * click returns.
 */
package com.dallero.blackboard.ink

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import com.dallero.blackboard.R
import com.dallero.blackboard.activities.DocumentViewerActivity
import com.dallero.blackboard.activities.InkSplitActivity
import com.dallero.blackboard.activities.LineWidthActivity
import com.dallero.blackboard.activities.StrokeSplitterView
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIInkData
import com.dallero.blackboard.model.KDIPage
import com.dallero.blackboard.sync.inking.Brush
import com.dallero.blackboard.sync.inking.InkFile
import com.dallero.blackboard.sync.inking.InkLoader
import com.dallero.blackboard.sync.inking.MutableInkFile
import com.dallero.blackboard.sync.inking.Point
import com.dallero.blackboard.sync.inking.Trace
import com.dallero.blackboard.sync.neosmartpen.PenLineWidthScalar
import com.dallero.blackboard.sync.rendering.LineWidthSettings
import com.dallero.blackboard.sync.rendering.InkToBitmap
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.utilities.LineWidthPrefs
import com.dallero.blackboard.viewmodel.InkVM
import com.dallero.blackboard.viewmodel.KDIDocumentVM
import com.dallero.blackboard.views.InkCapablePhotoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date

/** The line width screen, splitting an ink page, and the merge of ink-only documents. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InkScreensTest {
    /**
     * This reads the current application on each access.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * With a null type this is the root of the app's external files dir. The !! fails if there is
     * none. Ink files and images are saved here under the names that the pages store.
     */
    private val ext get() = app.getExternalFilesDir(null)!!
    private val vm = KDIDocumentVM()
    /**
     * This is bumped once per document, so every document gets a distinct dateCreated, note and
     * set of file names. For example, the first document uses 1_600_000_000_000 and the next uses
     * 1_600_000_000_001.
     */
    private var time = 1_600_000_000_000L

    /**
     * Runs every task queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A stroke has six points, and stroke s is shifted right by 5000. For example, s = 1 runs from
     * (7000, 3000) to (9500, 6500). Every point has a value of 120 and timestamps 0, 10 … 50.
     */
    private fun stroke(s: Int) = Trace((0..5).map { Point(2000 + s * 5000 + it * 500, 3000 + it * 700, 120, it * 10L) }, Brush())

    /**
     * Every page that inkDoc writes gets this width, and the split test checks that both halves
     * keep it.
     */
    private val penWidth = LineWidthSettings(0.45, true, false)

    /** A document of ink-only pages, saved the way the app saves pen ink. */
    private fun inkDoc(vararg strokesPerPage: Int): KDIDocument {
        // Reading and then bumping time means two documents never share a name stem.
        val created = time++
        val doc = vm.createNewDocument(KDIDocument().apply { title = "Ink"; note = "n$created"; dateCreated = Date(created) }, null, null)
        strokesPerPage.forEachIndexed { p, strokes ->
            val name = "neosync$p$created"
            // The template ink comes from default.ink, and the new strokes are added on top of it.
            val ink = MutableInkFile(app.assets.open("default.ink"), 47, "test")
            ink.modifyLineWidth(penWidth)
            repeat(strokes) { ink.addTrace(stroke(it)) }
            // The file is saved under ext, while the page below records only the relative name.
            InkLoader().save(File(ext, "${name}_ink.ink"), ink)
            val page = KDIPage().apply {
                baseImagePath = "${name}_base.png"; drawingImagePath = "${name}_drawing.png"; combinedImagePath = "${name}_combined.png"
                realmInkData = KDIInkData().apply { inkFilePath = "${name}_ink.ink"; isOnlyInk = true }
            }
            // The three images are rendered from the ink as it was just saved, not from the
            // in-memory copy.
            InkVM().generateBitmaps(app, page.baseImagePath, page.drawingImagePath, page.combinedImagePath,
                InkToBitmap(InkLoader().load(File(ext, page.inkData.inkFilePath)), true))
            vm.addPageToDocument(doc.id, page)
        }
        // The document is read back so that the returned object includes the pages added above.
        return vm.getDocument(doc.id)!!
    }

    /**
     * A page's strokes are read as point lists straight from its file, so asserts can compare them
     * with equals.
     */
    private fun traces(page: KDIPage) = InkFile.parse(File(ext, page.inkData.inkFilePath)).traces().map { it.points() }

    /**
     * This only builds the controller. The caller chooses how far the lifecycle runs.
     */
    private fun splitScreen(pageId: String) = Robolectric.buildActivity(InkSplitActivity::class.java,
        Intent(app, InkSplitActivity::class.java).putExtra(ExtraKeyStrings.PAGE_ID, pageId))

    /**
     * This runs the full setup, then drains posted work so the slider and the stroke view are
     * initialised.
     */
    private fun split(pageId: String) = splitScreen(pageId).setup().get().also { idle() }

    /** A screen that finishes in onCreate goes no further than onCreate, as on a device. */
    private fun refused(pageId: String) = splitScreen(pageId).create().get()

    /**
     * The line-width screen needs no extras.
     */
    @Test
    fun lineWidthScreenShowsTheDemoInkAndStoresTheChosenWidth() {
        val a = Robolectric.buildActivity(LineWidthActivity::class.java, Intent(app, LineWidthActivity::class.java)).setup().get()
        idle()
        val demo = a.findViewById<InkCapablePhotoView>(R.id.ink_demo_view)
        // The demo ink shown on the screen has four strokes.
        assertEquals(4, demo.renderInk!!.traces().size)
        val bmp = (demo.drawable as BitmapDrawable).bitmap
        // The rendered demo must have more than 500 mostly opaque pixels, so the strokes are
        // really drawn.
        assertTrue(IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
            .count { Color.alpha(it) > 128 } > 500)
        // The stored default (none yet: 0.45 mm) is shown and cannot be stored again.
        val shown = a.findViewById<TextView>(R.id.max_mm_display)
        val store = a.findViewById<Button>(R.id.setAsDefaultBtn)
        assertEquals(String.format(a.getString(R.string.mm_disp_str), 0.45), shown.text.toString())
        assertFalse(store.isEnabled)

        // Moving the slider updates the label and enables the store button.
        a.findViewById<SeekBar>(R.id.maxWidthSelector).progress = 75
        // The expected width comes from the same conversion function, so the test does not
        // hard-code the mapping from progress to mm.
        val mm = PenLineWidthScalar.mmFromProgressBar(75)
        assertEquals(String.format(a.getString(R.string.mm_disp_str), mm), shown.text.toString())
        assertTrue(store.isEnabled)
        // Storing the width closes the screen.
        store.performClick()
        assertTrue(a.isFinishing)
        // The 1e-9 tolerance absorbs floating-point rounding of the stored double.
        assertEquals(mm, LineWidthPrefs(app).lineWidthDefault.mmMaxWidth, 1e-9)
    }

    @Test
    fun splitInkPageAtTheChosenStrokeMakesASecondDocument() {
        val doc = inkDoc(3)
        val page = doc.pages.first()!!
        val all = traces(page)
        val a = split(page.id)
        val slider = a.findViewById<SeekBar>(R.id.strokeSlider)
        // With three strokes the slider runs from 0 to 3 and starts at 3, meaning every stroke is
        // kept on the page.
        assertEquals(3, slider.max)
        assertEquals(3, slider.progress)
        // Each back click moves the split one stroke earlier: 3, then 2, then 1.
        repeat(2) { a.findViewById<View>(R.id.backStroke).performClick() }
        assertEquals(1, a.findViewById<StrokeSplitterView>(R.id.strokeDisplayView).splitPos)
        // The menu is inflated into a fresh MenuBuilder to check that the save item exists before
        // it is clicked.
        assertTrue(MenuBuilder(a).also { a.onCreateOptionsMenu(it) }.findItem(R.id.split_save) != null)

        shadowOf(a).clickMenuItem(R.id.split_save)
        // The wait is capped at 20 seconds, idling the looper every 10 ms until the screen
        // finishes.
        val end = System.currentTimeMillis() + 20_000
        while (!a.isFinishing && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
        assertTrue(a.isFinishing)
        // After the split, the screen opens the document viewer.
        assertEquals(DocumentViewerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // The first stroke stays on the page; the other two make the new document's page.
        assertEquals(all.take(1), traces(vm.getPage(page.id)!!))
        // The new document is the only one whose id differs from the original.
        val newDoc = vm.getAllDocs().single { it.id != doc.id }
        assertEquals(doc.title, newDoc.title)
        val newPage = newDoc.pages.single()!!
        assertEquals(all.drop(1), traces(newPage))
        assertTrue(newPage.inkData.isOnlyInk)
        // Both halves keep the page's line width.
        assertEquals(listOf(penWidth, penWidth), listOf(vm.getPage(page.id)!!, newPage).map { InkFile.parse(File(ext, it.inkData.inkFilePath)).lineWidth() })
        // The new page's combined image was written to disk and is not empty.
        assertTrue(File(ext, newPage.combinedImagePath).length() > 0)
        // The new page has its own image name and does not reuse the original's.
        assertFalse(newPage.combinedImagePath == page.combinedImagePath)
    }

    @Test
    fun splitRefusesAPageWithoutInkOrADocumentOfSeveralPages() {
        // This document's single page has no ink data.
        val doc = vm.createNewDocument(KDIDocument().apply { dateCreated = Date(time++) }, null, null)
        vm.addPageToDocument(doc.id, KDIPage())
        val noInk = refused(vm.getDocument(doc.id)!!.pages.first()!!.id)
        assertTrue(noInk.isFinishing)
        // A page without ink is refused with the err_split_no_ink toast.
        assertEquals(app.getString(R.string.err_split_no_ink), ShadowToast.getTextOfLatestToast())

        // A document with two pages is also refused, even though each page holds ink.
        val twoPages = refused(inkDoc(2, 2).pages.first()!!.id)
        assertTrue(twoPages.isFinishing)
        // Two documents remain: the blank one and the two-page one. The refused split created
        // none.
        assertEquals(2, vm.getAllDocs().size)
    }

    @Test
    fun mergeInkRefusesADocumentOfSeveralPages() {
        // A list that contains any document with several pages cannot be merged.
        assertFalse(InkVM().canMergeInk(listOf(inkDoc(2), inkDoc(1, 1))))
        // An empty list must return without throwing.
        InkVM().mergeInk(app, emptyList()) // nothing to merge: returns
    }
}
