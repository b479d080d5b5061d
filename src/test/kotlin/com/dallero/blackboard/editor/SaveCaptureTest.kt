/*
 * These tests cover the screen that saves a capture or edits a document's info. Each test starts
 * SaveCaptureActivity with an intent and fills in the title, note, date, flag and folder through
 * its views. It then saves through the options menu and reads the stored document back through
 * KDIDocumentVM. The helpers find a recycler row by its title text, click a flag view by the enum
 * ordinal, and return the next activity started while skipping the calendar permission request.
 * One test puts a content provider under the calendar authority so that an event appears as a row.
 * Another passes a document id and checks that the document is edited in place.
 */
package com.dallero.blackboard.editor

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract.Instances
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dallero.blackboard.R
import com.dallero.blackboard.activities.ArchiveActivity
import com.dallero.blackboard.activities.SaveCaptureActivity
import com.dallero.blackboard.adapters.SaveDocumentAdapter
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIFlag
import com.dallero.blackboard.model.KDIPage
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.viewmodel.KDIDocumentVM
import com.dallero.blackboard.viewmodel.KDIFolderVM
import com.dallero.blackboard.views.FlagSelector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Calendar

/**
 * NATIVE graphics mode makes Robolectric draw with real native graphics instead of no-op shadows,
 * so views and bitmaps get actual pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SaveCaptureTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets its own view model
     * object. The third test uses it to create a document before the screen starts.
     */
    private val vm = KDIDocumentVM()

    /** Today's calendar: one event, as the calendar provider answers an Instances query. */
    class TodayCalendar : ContentProvider() {
        // Returning true reports that the provider loaded.
        override fun onCreate() = true
        // The projection is force-unwrapped, so a query without a projection throws instead of
        // returning a cursor. The cursor's columns are exactly the columns the caller asked for.
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
                MatrixCursor(arrayOf(*projection!!)).apply {
                    // The time is read on each query, so the event always lies in the future. For
                    // example, a query at 10:00 gets BEGIN 11:00 (3,600,000 ms later) and END
                    // 12:00.
                    val now = System.currentTimeMillis()
                    // Each requested column gets a value by its name, in the caller's order. Any
                    // column not handled below becomes null.
                    addRow(projection!!.map {
                        when (it) {
                            Instances.EVENT_ID -> "ev42"; Instances.TITLE -> "Standup"; Instances.EVENT_LOCATION -> "Room 1"
                            Instances.BEGIN -> now + 3_600_000; Instances.END -> now + 7_200_000; else -> null
                        }
                    }.toTypedArray())
                }
        // The provider is read-only: inserts return no uri, and delete and update report zero rows
        // changed.
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /**
     * These are the extras a new capture hands to the save screen. The ink file comes from copying
     * the demo.ink asset. outputStream truncates the file, so a file left by an earlier test is
     * overwritten.
     */
    private fun newCaptureIntent() = Intent(app, SaveCaptureActivity::class.java).apply {
        pageImage("s_base.jpg"); pageImage("s_combined.jpg")
        File(filesDir(), "s_ink.ink").outputStream().use { out -> app.assets.open("demo.ink").use { it.copyTo(out) } }
        putExtra(ExtraKeyStrings.BASE_IMAGE, "s_base.jpg")
        putExtra(ExtraKeyStrings.DRAWING_IMAGE, "s_drawing.png")
        putExtra(ExtraKeyStrings.COMBINED_IMAGE, "s_combined.jpg")
        putExtra(ExtraKeyStrings.INK_PATH, "s_ink.ink")
        putExtra(ExtraKeyStrings.ENHANCE_LEVEL, 2)
    }

    /**
     * setup() drives the activity through create, start, postCreate, resume and visible. idle()
     * then lets posted work run before the test touches views.
     */
    private fun start(i: Intent) = Robolectric.buildActivity(SaveCaptureActivity::class.java, i).setup().get().also { idle() }

    /**
     * Only the currently attached children are searched, not every adapter item. first throws
     * NoSuchElementException when no child has a titleId view with that text. titleId separates
     * folder rows from event rows, and the safe call skips rows that lack that view.
     */
    private fun SaveCaptureActivity.row(title: String, titleId: Int): View {
        val list = findViewById<RecyclerView>(R.id.saveRecyclerView)
        return (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(titleId)?.text?.toString() == title }
    }

    /**
     * This relies on the selector's children following KDIFlag's declaration order. For example,
     * RED clicks the child at index RED.ordinal.
     */
    private fun SaveCaptureActivity.flag(flag: KDIFlag) {
        findViewById<FlagSelector>(R.id.saveFlagSelector).getChildAt(flag.ordinal).performClick()
    }

    /**
     * The menu item is handed straight to onOptionsItemSelected, so no menu is inflated.
     * generateSequence ends at the first null nextStartedActivity. The result is therefore null
     * when the screen started nothing except the permission request, which is what the edit test
     * expects.
     */
    private fun SaveCaptureActivity.save(): Intent? {
        onOptionsItemSelected(RoboMenuItem(R.id.saveMenuItem))
        idle()
        assertTrue(isFinishing)
        // Skips the calendar permission request made on start.
        return generateSequence { shadowOf(this).nextStartedActivity }
                .firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
    }

    /**
     * single throws when zero or several documents share the title, so a duplicate save would also
     * fail here.
     */
    private fun docTitled(title: String) = vm.getAllDocs().single { it.title == title }

    @Test
    fun newCapture_savedWithTitleNoteDateFlagFolder_returnsToArchive() {
        // The folder is created before the screen starts so that it exists when the folder rows
        // are built.
        val folder = KDIFolderVM().createFolder("Work", false)
        val a = start(newCaptureIntent())
        a.findViewById<EditText>(R.id.saveDocTitleET).setText("Meeting notes")
        a.findViewById<EditText>(R.id.saveDocNoteET).setText("budget, hiring")

        // Confirming the date dialog opens a time dialog, so the test idles before fetching the
        // latest dialog again.
        a.findViewById<Button>(R.id.saveDocDateButton).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // Calendar months are zero-based, so MARCH is 2.
            updateDate(2021, Calendar.MARCH, 14)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(9, 45)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        assertEquals("March 14 2021 9:45AM", a.findViewById<Button>(R.id.saveDocDateButton).text.toString())
        a.flag(KDIFlag.RED)
        a.row("Work", R.id.folderTitleTV).performClick()
        idle()

        // A new capture must start another screen, so a null result fails here.
        val next = a.save()!!
        assertEquals(ArchiveActivity::class.java.name, next.component!!.className)
        // The flag word is masked, so other flags may also be set.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        val doc = docTitled("Meeting notes")
        assertEquals("budget, hiring", doc.note)
        assertEquals(KDIFlag.RED, doc.flagOrNull())
        // Calendar.getInstance uses the default time zone, and the fields below are compared in
        // that zone.
        val cal = Calendar.getInstance().apply { time = doc.dateCreated }
        assertEquals(listOf(2021, Calendar.MARCH, 14, 9, 45),
                listOf(cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH], cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE]))
        assertEquals(folder.id, doc.associatedFolderId)
        // The link is checked in both directions: the document names the folder, and the folder
        // lists the document.
        assertTrue(KDIFolderVM().getFolder(folder.id)!!.documents.any { it.id == doc.id })
        val page = doc.pages.single()
        // The page stores the names exactly as they were passed in the extras.
        assertEquals(listOf("s_base.jpg", "s_drawing.png", "s_combined.jpg"), listOf(page.baseImagePath, page.drawingImagePath, page.combinedImagePath))
        assertEquals(2, page.enhanceLevel)
        assertEquals("s_ink.ink", page.inkData.inkFilePath)
    }

    @Test
    fun todaysCalendarEvent_becomesTheFolder() {
        // The permission is granted before start so that the screen's calendar read is allowed and
        // the event row can appear.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        // "com.android.calendar" is the authority of android.provider.CalendarContract, which the
        // Instances query goes to.
        Robolectric.setupContentProvider(TodayCalendar::class.java, "com.android.calendar")
        val a = start(newCaptureIntent())
        a.findViewById<EditText>(R.id.saveDocTitleET).setText("Standup notes")
        a.row("Standup", R.id.eventFolderTitleTV).performClick()
        idle()
        // The returned intent is not checked here; only the stored folder and document are.
        a.save()
        // The event's id becomes the folder's id, and its title becomes the folder's name.
        val folder = KDIFolderVM().getFolder("ev42")!!
        assertEquals("Standup", folder.name)
        assertEquals("ev42", docTitled("Standup notes").associatedFolderId)
        // Reading the calendar again keeps one copy of the event; turning it off drops it.
        val adapter = a.findViewById<RecyclerView>(R.id.saveRecyclerView).adapter as SaveDocumentAdapter
        // This is the row count with the event row present.
        val rows = adapter.itemCount
        // Setting readCalendar to true again must not add a second copy of the event row.
        adapter.readCalendar = true
        assertEquals(rows, adapter.itemCount)
        adapter.readCalendar = false
        // Turning the flag off removes exactly the one event row.
        assertEquals(rows - 1, adapter.itemCount)
    }

    @Test
    fun existingDocument_infoEditedInPlace() {
        val folder = KDIFolderVM().createFolder("Archive box", false)
        // The document starts with one page and no folder.
        val doc = vm.createNewDocument(KDIDocument().apply { title = "Old title"; note = "old" }, null, null)
        vm.addPageToDocument(doc.id, KDIPage().apply { combinedImagePath = pageImage("e_combined.jpg").name })
        // The DOCUMENT_ID extra opens the screen in edit mode, which sets the title below and
        // fills the fields from the stored document.
        val a = start(Intent(app, SaveCaptureActivity::class.java).putExtra(ExtraKeyStrings.DOCUMENT_ID, doc.id))
        assertEquals(app.getString(R.string.edit_document), a.title.toString())
        val title = a.findViewById<EditText>(R.id.saveDocTitleET)
        assertEquals("Old title", title.text.toString())
        title.setText("New title")
        a.flag(KDIFlag.BLUE)
        a.row("Archive box", R.id.folderTitleTV).performClick()
        idle()
        // Saving an edit finishes the screen without starting another activity.
        assertEquals(null, a.save())

        // The write may land after the screen finishes, so the test polls until the new title is
        // stored.
        waitFor("document written") { vm.getDocument(doc.id)!!.title == "New title" }
        val saved = vm.getDocument(doc.id)!!
        // The note field was not changed, so the old note must survive the save.
        assertEquals("old", saved.note)
        assertEquals(KDIFlag.BLUE, saved.flagOrNull())
        assertEquals(1, saved.pages.size)
        assertEquals(folder.id, saved.associatedFolderId)
        // Still only one document: the edit did not create a copy.
        assertEquals(1, vm.getAllDocs().size)
    }
}
