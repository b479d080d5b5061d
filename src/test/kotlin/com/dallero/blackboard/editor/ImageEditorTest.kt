/*
 * Drives ImageEditorActivity with intents for a new capture, a page added to an existing document,
 * and an existing ink-only page, using touch strokes, taps on the drawing-board lists and the save
 * button. After saving, it checks the next started activity and its extras, the files written
 * under the shared prefix, the ink read back by InkLoader and the page rows in the store. The last
 * test calls SaveImagesToFile.doInBackground directly to check how the ink file is copied or
 * named.
 */
package com.dallero.blackboard.editor

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.dallero.blackboard.R
import com.dallero.blackboard.activities.ArchiveActivity
import com.dallero.blackboard.activities.ImageEditorActivity
import com.dallero.blackboard.activities.InkSplitActivity
import com.dallero.blackboard.activities.SaveCaptureActivity
import com.dallero.blackboard.adapters.ColorListAdapter
import com.dallero.blackboard.adapters.DrawingColorAdapter
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIInkData
import com.dallero.blackboard.model.KDIPage
import com.dallero.blackboard.sync.inking.InkLoader
import com.dallero.blackboard.sync.neosmartpen.PenLineWidthScalar
import com.dallero.blackboard.sync.rendering.LineWidthSettings
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.utilities.SaveArgs
import com.dallero.blackboard.utilities.SaveImagesToFile
import com.dallero.blackboard.viewmodel.KDIDocumentVM
import com.dallero.blackboard.views.DrawingInkView
import com.github.pavlospt.CircleView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageEditorTest {

    private val vm = KDIDocumentVM()
    private fun color(res: Int) = ContextCompat.getColor(app, res)

    /**
     * setup only starts loading the page. The test waits until the image is in the view, the view
     * is laid out and the file prefix is set, since drawing and saving rely on all three.
     */
    private fun editor(intent: Intent): ImageEditorActivity {
        val a = Robolectric.buildActivity(ImageEditorActivity::class.java, intent).setup().get()
        val view = a.ink()
        waitFor("page image shown") { view.drawable != null && view.width > 0 && a.existingFilesPrefix.isNotEmpty() }
        return a
    }

    /**
     * The image path is absolute; any extra pairs are added as string extras, such as a document
     * id.
     */
    private fun newImageIntent(vararg extras: Pair<String, String>) = Intent(app, ImageEditorActivity::class.java).apply {
        putExtra(ExtraKeyStrings.IMAGE_PATH, pageImage("capture.jpg").absolutePath)
        extras.forEach { putExtra(it.first, it.second) }
    }

    private fun ImageEditorActivity.ink() = findViewById<DrawingInkView>(R.id.drawingInkView)
    private fun ImageEditorActivity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    /**
     * Taps a child view of the row at pos; that row must already be bound, or the !! throws.
     */
    private fun ImageEditorActivity.pick(list: Int, pos: Int, item: Int) {
        findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(item).performClick()
        idle()
    }

    /** Opens the drawing board, picks tool, colour and width, closes the board (tap on the cover) and draws one stroke. */
    private fun ImageEditorActivity.draw(tool: Int, colour: Int?, width: Int, fy: Float) {
        click(R.id.drawButton)
        assertEquals(View.VISIBLE, findViewById<View>(R.id.drawingBoardLayout).visibility)
        pick(R.id.toolRecyclerView, tool, R.id.toolImageButton)
        // The swatches take no taps in erase mode.
        colour?.let { pick(R.id.colorRecyclerView, it, R.id.colorCircleView) }
        pick(R.id.thicknessRecyclerView, width, R.id.thickColorView)
        click(R.id.coverView)
        // fy is the stroke's height as a fraction; every stroke is horizontal across the middle
        // 40% of the width.
        ink().stroke(0.3f, fy, 0.7f, fy)
    }

    private fun ImageEditorActivity.save(): Intent? {
        click(R.id.saveButton)
        var next: Intent? = null
        // Saving runs in the background and then either starts the next screen or finishes the
        // editor. Robolectric's nextStartedActivity takes the intent off its queue when read, so
        // it is kept in next.
        waitFor("save finished") { next = shadowOf(this).nextStartedActivity; next != null || isFinishing }
        return next
    }

    @Test
    fun newImage_enhanceDrawUndoClear_andSaveOpensSaveScreen() {
        val a = editor(newImageIntent())

        // Enhance slider, upright: a drag down lowers the level, a drag up raises it to +3, which
        // gives an enhanced picture that differs from the original.
        a.click(R.id.enhanceButton)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.enhanceSliderLayout).visibility)
        val seek = a.findViewById<SeekBar>(R.id.enhanceSeekBar)
        (seek.parent as View).stroke(0.5f, 0.05f, 0.5f, 0.95f)
        assertEquals(0, seek.progress)
        (seek.parent as View).stroke(0.5f, 0.95f, 0.5f, 0.05f)
        assertEquals(8, seek.progress)
        // The enhanced bitmap is built in the background; until it is ready, it is the same object
        // as the original.
        waitFor("enhanced") { a.enhancedBitmap !== a.originalBitmap }
        assertFalse(a.enhancedBitmap.sameAs(a.originalBitmap))
        a.click(R.id.coverView)

        // Pencil red widest, highlighter blue thinnest, eraser.
        a.draw(0, 4, 3, 0.4f)
        a.draw(1, 9, 0, 0.5f)
        a.draw(2, null, 1, 0.45f)
        val traces = a.ink().getInk().traces()
        assertEquals(3, traces.size)
        assertEquals(color(R.color.drawColor5), traces[0].color())
        // The highlighter keeps its colour at alpha 100, and the eraser draws in white.
        assertEquals(ColorUtils.setAlphaComponent(color(R.color.drawColor10), 100), traces[1].color())
        assertEquals(Color.WHITE, traces[2].color())
        assertTrue(traces[0].brush().mmSize() > traces[1].brush().mmSize())

        a.click(R.id.undoButton)
        assertEquals(2, a.ink().getInk().traces().size)
        // A long press on undo clears every trace at once.
        a.findViewById<View>(R.id.undoButton).performLongClick()
        assertEquals(0, a.ink().getInk().traces().size)

        a.draw(0, 4, 3, 0.4f)
        val next = a.save()!!
        assertEquals(SaveCaptureActivity::class.java.name, next.component!!.className)
        assertEquals(3, next.getIntExtra(ExtraKeyStrings.ENHANCE_LEVEL, 0))
        // All files share the prefix: a base JPEG, a drawing PNG and a combined JPEG. The combined
        // check allows a tolerance of 70 because JPEG coding and the page beneath shift the ink's
        // colour.
        val prefix = a.existingFilesPrefix
        assertEquals("${prefix}_base.jpg", next.getStringExtra(ExtraKeyStrings.BASE_IMAGE))
        assertTrue(decode("${prefix}_drawing.png").count(color(R.color.drawColor5)) > 20)
        assertTrue(decode("${prefix}_combined.jpg").count(color(R.color.drawColor5), 70) > 20)
        // INK_PATH holds a name inside the external files directory; after the long-press clear,
        // only the last stroke is saved.
        val ink = InkLoader().load(File(filesDir(), next.getStringExtra(ExtraKeyStrings.INK_PATH)!!))
        assertEquals(1, ink.traces().size)
    }

    @Test
    fun unsavedEdits_backAsksAndDiscard_leaves() {
        val a = editor(newImageIntent())
        a.draw(0, 0, 0, 0.5f)
        a.onBackPressed()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The negative button discards the edits: the editor finishes and the traces are gone.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(a.isFinishing)
        assertEquals(0, a.ink().getInk().traces().size)
    }

    /** A list view asks the colour list for each row with no view to reuse at first. */
    @Test
    fun colorList_buildsACircleForEachColour() {
        // Measuring and laying out makes the list ask for its first rows; the first child must be
        // a CircleView filled with the first colour of DrawingColorAdapter's set.
        val list = ListView(app).apply { adapter = ColorListAdapter(); measure(0, 0); layout(0, 0, 100, 2000) }
        assertEquals(color(DrawingColorAdapter.COLOR_SET[0]), (list.getChildAt(0) as CircleView).fillColor)
    }

    @Test
    fun addedPage_endsInTheDocument() {
        val doc = vm.createNewDocument(KDIDocument().apply { title = "Two pages" }, null, null)
        val a = editor(newImageIntent(ExtraKeyStrings.DOCUMENT_ID to doc.id))
        a.draw(0, 4, 2, 0.5f)
        val next = a.save()!!
        // With a DOCUMENT_ID, saving leads to the archive for that document instead of the save
        // screen, and the new page joins the document.
        assertEquals(ArchiveActivity::class.java.name, next.component!!.className)
        assertEquals(doc.id, next.getStringExtra(ExtraKeyStrings.DOCUMENT_ID))
        assertTrue(a.isFinishing)
        val page = vm.getDocument(doc.id)!!.pages.single()
        assertEquals("${a.existingFilesPrefix}_combined.jpg", page.combinedImagePath)
        assertEquals(doc.id, page.associatedDocumentId)
        assertTrue(File(filesDir(), page.baseImagePath).exists())
        assertEquals(1, InkLoader().load(File(filesDir(), page.inkData.inkFilePath)).traces().size)
    }

    /** An ink-only page (ink file under the page's own prefix) of a one-page document; returns its id. */
    private fun inkOnlyPage(): String {
        // All four files share the p2 prefix; dateModified is set a minute back, so the later
        // check that saving moved it forward cannot tie.
        File(filesDir(), "p2_ink.ink").outputStream().use { out -> app.assets.open("demo.ink").use { it.copyTo(out) } }
        pageImage("p2_base.jpg"); pageImage("p2_combined.jpg")
        val blank = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888)
        File(filesDir(), "p2_drawing.png").outputStream().use { blank.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val doc = vm.createNewDocument(KDIDocument().apply { title = "Pen page" }, null, null)
        vm.addPageToDocument(doc.id, KDIPage().apply {
            baseImagePath = "p2_base.jpg"; drawingImagePath = "p2_drawing.png"; combinedImagePath = "p2_combined.jpg"
            dateModified = Date(System.currentTimeMillis() - 60_000)
            inkData = KDIInkData().apply { inkFilePath = "p2_ink.ink"; isOnlyInk = true }
        })
        return vm.getDocument(doc.id)!!.pages.single().id
    }

    @Test
    fun inkPageOfOneDocument_splitInsteadOfBack() {
        val pageId = inkOnlyPage()
        val a = editor(Intent(app, ImageEditorActivity::class.java).putExtra(ExtraKeyStrings.PAGE_ID, pageId))
        // For the ink-only page of a one-page document, the back button reads as a split button.
        val split = a.findViewById<Button>(R.id.back_or_split)
        assertEquals(app.getString(R.string.split_ink), split.text.toString())
        split.performClick()
        idle()
        // No edits yet: no unsaved-edits prompt, straight to the split screen.
        assertFalse((ShadowDialog.getLatestDialog() as AlertDialog?)?.isShowing == true)
        val splitIntent = shadowOf(a).nextStartedActivity
        assertEquals(InkSplitActivity::class.java.name, splitIntent.component!!.className)
        assertEquals(pageId, splitIntent.getStringExtra(ExtraKeyStrings.PAGE_ID))
    }

    /** The ink line-width panel, then Save updates the page row and the page's ink file. */
    @Test
    fun editedInkPage_lineWidthAndSave_updatesPageRow() {
        val pageId = inkOnlyPage()
        val before = vm.getPage(pageId)!!.dateModified
        // The pen file's trace count before editing; one stroke is added below.
        val penTraces = InkLoader().load(File(filesDir(), "p2_ink.ink")).traces().size
        val a = editor(Intent(app, ImageEditorActivity::class.java).putExtra(ExtraKeyStrings.PAGE_ID, pageId))

        // The enhance button opens the ink panel; the slider sets the maximum line width.
        a.click(R.id.enhanceButton)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.inkEnhanceLayout).visibility)
        val label = a.findViewById<TextView>(R.id.max_mm_display)
        waitFor("line width loaded") { label.text.isNotEmpty() }
        // Setting progress drives the panel as a drag would: the label shows the millimetres
        // PenLineWidthScalar gives for 80, and "set as default" becomes enabled.
        a.findViewById<SeekBar>(R.id.maxWidthSelector).progress = 80
        val mm = PenLineWidthScalar.mmFromProgressBar(80)
        assertEquals(app.getString(R.string.mm_disp_str).format(mm), label.text.toString())
        assertTrue(a.findViewById<Button>(R.id.setAsDefaultBtn).isEnabled)
        a.click(R.id.coverView)

        a.draw(0, 4, 1, 0.5f)
        a.save()
        assertTrue(a.isFinishing)
        val page = vm.getPage(pageId)!!
        assertEquals("p2_base.jpg", page.baseImagePath)
        assertEquals("p2_drawing.png", page.drawingImagePath)
        assertEquals(0, page.enhanceLevel)
        // The page keeps its file names and enhance level 0, and gets a later modification date.
        assertTrue(page.dateModified.after(before))
        assertEquals("p2_ink.ink", page.inkData.inkFilePath)
        val ink = InkLoader().load(File(filesDir(), "p2_ink.ink"))
        assertEquals(penTraces + 1, ink.traces().size)
        // The chosen maximum width is stored in the ink file itself.
        assertEquals(mm, ink.lineWidth().mmMaxWidth, 1e-6)
        // An ink-only page's base image becomes the rendered ink.
        assertNotNull(decode("p2_base.jpg").takeIf { it.width != 120 })
    }

    /** The save step alone: a pen ink file is copied whole, and no ink file (null) is allowed. */
    @Test
    fun saveCopiesThePenInkFileWholeAndTakesNoInkFile() {
        val pen = File(filesDir(), "pen.ink").apply { outputStream().use { out -> app.assets.open("demo.ink").use { it.copyTo(out) } } }
        val bmp = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888)
        // Arguments as passed: PNG format, the same bitmap three times, InkLoader's mutableInk,
        // the ink file name or null, the prefix, and line-width settings.
        fun save(ink: String?, prefix: String) = SaveImagesToFile().doInBackground(SaveArgs(app, ImageEditorActivity.ImageFormat.PNG,
                bmp, bmp, bmp, InkLoader().mutableInk, ink, prefix, LineWidthSettings(1.0, false, false), false))
        // Given a pen ink file, the saved ink file's content equals the pen file's content.
        assertEquals(pen.readText(), File(filesDir(), save("pen.ink", "c1").inkPath).readText())
        // With null, the ink file is still written, named from the prefix as prefix_ink.ink.
        assertEquals("c2_ink.ink", save(null, "c2").inkPath)
    }
}
