/*
 * Collects a title, note, date, flag and folder for a captured page and saves it as a new
 * document, or edits an existing document loaded by id. The DOCUMENT_ID extra selects the mode in
 * both onCreate and saveDocument. In new mode a page is built from intent extras, and when caption
 * prefs are off the document is saved at once without showing any UI. Text watchers, the flag
 * selector and the date/time pickers write into docToEdit and currentFlag. The adapter holds the
 * folder and event choice, and saveDocument reads all of these.
 */
package com.dallero.blackboard.activities

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.dallero.blackboard.R
import com.dallero.blackboard.adapters.SaveDocumentAdapter
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIFlag
import com.dallero.blackboard.model.KDIInkData
import com.dallero.blackboard.model.KDIPage
import com.dallero.blackboard.utilities.CreateFolderDialog
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.utilities.KDISharedPrefs
import com.dallero.blackboard.utilities.Utilities
import com.dallero.blackboard.viewmodel.KDIDocumentVM
import com.dallero.blackboard.views.IFlagChangeListener
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_save_capture.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SaveCaptureActivity : AppCompatActivity(), IFlagChangeListener {

    //region Vars
    private lateinit var docToEdit: KDIDocument
    /**
     * Set only in new-document mode; in edit mode it stays null, so saveDocument adds no page.
     */
    private var newPage: KDIPage? = null
    private lateinit var saveDocAdapter: SaveDocumentAdapter

    /**
     * Written by flagChanged; saveDocument stores its ordinal, or -1 when null.
     */
    private var currentFlag: KDIFlag? = null

    /**
     * Full month name, two-digit day, year, unpadded 12-hour hour, minutes and an AM/PM marker,
     * all in the device locale.
     */
    private val dateFormat = SimpleDateFormat("MMMM dd yyyy h:mma", Locale.getDefault())

    //Data Model
    private val kdiDocumentVm = KDIDocumentVM()

    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_capture)

        // Registered before any flag can change, so every selection reaches currentFlag.
        saveFlagSelector.listener = this

        // Must agree with the same check in saveDocument, which decides between update and create.
        if (intent.hasExtra(ExtraKeyStrings.DOCUMENT_ID)) {
            //Setup Document to Edit

            title = getString(R.string.edit_document)

            val thisRealm = Realm.getDefaultInstance()
            val id = intent.getStringExtra(ExtraKeyStrings.DOCUMENT_ID)!!
            // Both non-null assertions throw if the extra is missing or no document has that id.
            val dbDoc = kdiDocumentVm.getDocument(id)!!

            // copyFromRealm returns an unmanaged copy, which can be edited outside a transaction
            // and outlives this Realm instance, so the instance can close right away.
            docToEdit = thisRealm.copyFromRealm(dbDoc)
            thisRealm.close()
            saveDocAdapter = SaveDocumentAdapter(this.applicationContext, docToEdit)

        } else {
            //Setup Document to be Saved
            docToEdit = KDIDocument()
            // Must run before the early saveDocument below, which adds newPage to the document.
            setupNewPage()
            saveDocAdapter = SaveDocumentAdapter(this.applicationContext, docToEdit)

            if (!KDISharedPrefs(this).captionImages) {
                //The user has prefs set to NOT add any additional captions
                //Skip displaying this activity
                saveDocument()
                // saveDocument finishes the activity, so the rest of the UI setup is skipped;
                // folder and event come from whatever the adapter holds without user input.
                return
            }
        }


        //Display document info for editing or to be saved
        saveFlagSelector.flagChanged(docToEdit.flagOrNull())
        handleCreateNewFolder()
        setupRecyclerView()
        showDocumentInfo()
        checkForCalendarRequest()
    }


    /**
     * IFlagChangeListener interface method, updates current document flag
     * @param flag Changed flag
     */
    override fun flagChanged(flag: KDIFlag?) {
        currentFlag = flag
    }


    /**
     * Shows the create folder dialog
     */
    private fun handleCreateNewFolder() {

        saveCreateFolderBtn.setOnClickListener {

            // On success, the adapter reloads its folder list and redraws so the new folder can be
            // chosen.
            var createDialog = CreateFolderDialog(this@SaveCaptureActivity)
            createDialog.showDialog { created, newFolder ->
                if (created) {
                    saveDocAdapter.updateFolders()
                    saveDocAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Sets up the adapter for displaying selected page and folder hierarchy
     */
    private fun setupRecyclerView() {
        saveRecyclerView.adapter = saveDocAdapter
        saveRecyclerView.layoutManager = LinearLayoutManager(applicationContext)

        // The divider follows the layout manager's orientation, which is vertical by default.
        val dividerItemDecoration = DividerItemDecoration(applicationContext, (saveRecyclerView.layoutManager as LinearLayoutManager).orientation)
        saveRecyclerView.addItemDecoration(dividerItemDecoration)

        saveDocAdapter.notifyDataSetChanged()
    }


    /**
     * Grabs new page details from intent extras and populates page
     */
    private fun setupNewPage() {
        var thisPage = KDIPage()
        // These three extras are required in new mode; a missing one throws here. A missing
        // enhance level defaults to 0.
        thisPage.baseImagePath = intent.getStringExtra(ExtraKeyStrings.BASE_IMAGE)!!
        thisPage.drawingImagePath = intent.getStringExtra(ExtraKeyStrings.DRAWING_IMAGE)!!
        thisPage.combinedImagePath = intent.getStringExtra(ExtraKeyStrings.COMBINED_IMAGE)!!
        thisPage.enhanceLevel = intent.getIntExtra(ExtraKeyStrings.ENHANCE_LEVEL, 0)
        thisPage.dateCreated = Date()
        thisPage.dateModified = Date()

        //Setup page ink data if available
        val inkFilePath = intent.getStringExtra(ExtraKeyStrings.INK_PATH)
        // Ink data is attached only for a non-empty path; otherwise the page keeps its default
        // inkData.
        if (!inkFilePath.isNullOrEmpty()) {
            thisPage.inkData = KDIInkData()
            thisPage.inkData.inkFilePath = inkFilePath
        }

        newPage = thisPage
    }


    /**
     * Checks for calendar permission otherwise displays a rationale for needing calendar access
     */
    private fun checkForCalendarRequest() {
        // Three cases: if already granted, calendar reading is enabled now; if a rationale is due,
        // it is explained first and the request is made on OK; otherwise the request is made
        // directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            saveDocAdapter.readCalendar = true
            saveDocAdapter.notifyDataSetChanged()
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR)) {

            AlertDialog.Builder(this).apply {
                setTitle(R.string.calendar_permission_title)
                setMessage(R.string.calendar_permission_rationale)
                setPositiveButton(R.string.ok) { dialog, which ->
                    requestPermissions(arrayOf(Manifest.permission.READ_CALENDAR), CALENDAR_ACCESS_REQUEST)
                }
            }.create().show()
        } else {
            requestPermissions(arrayOf(Manifest.permission.READ_CALENDAR), CALENDAR_ACCESS_REQUEST)
        }
    }


    /**
     * Handles calendar authorization result
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty grantResults means the request was cancelled, so it counts as a denial.
        if (requestCode == CALENDAR_ACCESS_REQUEST) {
            //user granted permission to use the calendar, update adapter
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveDocAdapter.readCalendar = true
                saveDocAdapter.notifyDataSetChanged()
            } else {
                Log.i(TAG, "Calender permission denied.")
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.save_activity_menu, menu)
        return true
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from a picker dialog.
        Utilities.hideKeyboard(this)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.saveMenuItem -> {
                saveDocument()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Performs the document save process.
     *
     * Handles two different save processes:
     *  1) Save new document.
     *  2) Update document edits.
     *
     */
    private fun saveDocument() {

        // Enum ordinal, with -1 meaning no flag.
        docToEdit.flag = currentFlag?.ordinal ?: -1

        if (intent.hasExtra(ExtraKeyStrings.DOCUMENT_ID)) {

            //Editing existing document
            val thisRealm = Realm.getDefaultInstance()

            // Upserts the edited copy by primary key on a background Realm; the folder move and
            // updateDoc below are called without waiting for it.
            thisRealm.executeTransactionAsync { bgRealm: Realm ->
                bgRealm.copyToRealmOrUpdate(docToEdit)
            }
            // The write runs on its own instance, so this one can close now.
            thisRealm.close()

            //If we edited the form and changed folder assignments
            if (docToEdit.associatedFolderId != saveDocAdapter.selectedFolder?.id) {
                // Runs only when the chosen folder's id differs from the stored one; a null
                // selection compares as a null id.
                kdiDocumentVm.moveToFolder(docToEdit.id, saveDocAdapter.selectedEvent, saveDocAdapter.selectedFolder)
            }

            kdiDocumentVm.updateDoc(docToEdit.id)

            finish()

        } else {

            //Creating a new document
            kdiDocumentVm.createNewDocument(docToEdit, saveDocAdapter.selectedEvent, saveDocAdapter.selectedFolder)
            // The page is keyed by docToEdit.id, so the document must exist first.
            newPage?.let { kdiDocumentVm.addPageToDocument(docToEdit.id, it) }    //We've already created the document, just need to add the page

            val intent = Intent(applicationContext, ArchiveActivity::class.java).apply {
                // If ArchiveActivity is already on the back stack, the activities above it are
                // cleared and the user returns to it.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }

            startActivity(intent)
            finish()
        }
    }


    /**
     * Displays document info in the respective edit text views
     */
    internal fun showDocumentInfo() {

        //Document Title
        saveDocTitleET.setText(docToEdit.title, TextView.BufferType.EDITABLE)
        // Each keystroke writes the text straight into docToEdit, so saveDocument needs no extra
        // read of the field.
        saveDocTitleET.addTextChangedListener(MyCustomEditTextListener { s ->
            docToEdit.title = s
        })

        //Document Note
        saveDocNoteET.setText(docToEdit.note, TextView.BufferType.EDITABLE)
        saveDocNoteET.addTextChangedListener(MyCustomEditTextListener { s ->
            docToEdit.note = s
        })

        // cal is seeded from dateCreated so the date picker opens on the current value.
        saveDocDateButton.text = dateFormat.format(docToEdit.dateCreated)
        val cal = Calendar.getInstance().apply {
            time = docToEdit.dateCreated
        }

        saveDocDateButton.setOnClickListener {
            Utilities.hideKeyboard(this)
            // Calendar.MONTH is zero-based, matching what DatePickerDialog expects.
            DatePickerDialog(this@SaveCaptureActivity, dateListener, cal[Calendar.YEAR], cal[Calendar.MONTH], cal[Calendar.DAY_OF_MONTH]).show()
        }
    }


    /**
     * Displays date and time pickers when the save date button is clicked
     */
    private val dateListener = DatePickerDialog.OnDateSetListener { datePicker, year, month, day ->

        val tListener = TimePickerDialog.OnTimeSetListener { timePicker, hour, min ->

            val calendar = Calendar.getInstance()
            // getInstance starts at now, so only the date and the hour and minute are replaced.
            // Picking day 5, hour 15 and minute 7 gives that day at 15:07, with the seconds and
            // milliseconds of the current time.
            calendar.set(Calendar.YEAR, year)
            calendar.set(Calendar.MONTH, month)
            calendar.set(Calendar.DAY_OF_MONTH, day)
            calendar.set(Calendar.HOUR_OF_DAY, hour)
            calendar.set(Calendar.MINUTE, min)

            docToEdit.dateCreated = calendar.time
            // Runs again to refresh the button text and reseed the picker calendar from the new
            // date.
            showDocumentInfo()
        }

        val c = Calendar.getInstance().apply {
            time = docToEdit.dateCreated
        }
        // Opens at the stored hour and minute; false selects the 12-hour display.
        TimePickerDialog(datePicker.context, tListener, c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE], false).show()
    }

    companion object {
        private val TAG: String = SaveCaptureActivity::class.java.simpleName
        /**
         * Matched in onRequestPermissionsResult to pick out this activity's calendar request.
         */
        private const val CALENDAR_ACCESS_REQUEST = 101
    }
}
