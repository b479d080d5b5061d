package com.dallero.blackboard.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import com.dallero.blackboard.R
import com.dallero.blackboard.model.KDIFlag
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.viewmodel.DocQuery
import com.dallero.blackboard.views.FlagSelector
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.TimeUnit

/**
 * Displays the docs of a folder, or the docs matching a given DocQuery, as part of an archive.
 */
class FolderDocsActivity : AppCompatActivity(), IDocListFilters, IArchiveUI {

    private var folderId: String = ""
    private lateinit var searchEditText: EditText
    private lateinit var searchView: SearchView

    // the fragment that holds the archive list
    private lateinit var docListFrag: ArchiveFragment

    /**
     * Both null means no filtering is active; onBackPressed relies on this.
     */
    private var filteredFlag: KDIFlag? = null
    private var textToFilter: String? = null

    /**
     * The check menu item, whose icon reflects multi-select mode.
     */
    private lateinit var checkMenu: MenuItem

    // the source of our callbacks when the user initiates filtering
    private val _filterSource: BehaviorSubject<IDocListFilters.Filter> = BehaviorSubject.create()
    // the exposed non-subject version - debounce it to wait for the user to be done typing
    override val onFilterUpdate: Observable<IDocListFilters.Filter> =
            _filterSource.debounce(200, TimeUnit.MILLISECONDS)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_folder_docs)

        // folder id given in extras - simply be prepared to return all docs with that folder Id
        if (intent.hasExtra(ExtraKeyStrings.FOLDER_ID)) {
            folderId = intent.getStringExtra(ExtraKeyStrings.FOLDER_ID) ?: ""
        }

        // A DocQuery passed in the extras takes priority over the folder id. Without either, the
        // query is built from an empty folder id.
        val query: DocQuery = intent.getSerializableExtra(ExtraKeyStrings.DOC_QUERY) as? DocQuery
                ?: DocQuery(folderId) // create based on given folderID if no docquery included

        // get the title from the extras
        val title = intent.getStringExtra(ExtraKeyStrings.QUERY_TITLE)
        // Throws if the activity's theme provides no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(title)

        // specifically make sure to setup the archive holder
        docListFrag = ArchiveFragment()
        docListFrag.query = query

        // display the fragment
        supportFragmentManager.beginTransaction()
                .replace(R.id.folderArchiveFragmentHolder, docListFrag)
                .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.folder_doc_menu, menu)

        checkMenu = menu.findItem(R.id.folderDocCheckMenu)// cache this menu items

        val searchViewItem = menu.findItem(R.id.search)
        searchView = searchViewItem.actionView as SearchView
        // update the search box text color
        searchEditText = searchView.findViewById(androidx.appcompat.R.id.search_src_text)
        searchEditText.setHintTextColor(resources.getColor(R.color.search_folder_hint))

        // Hide the close button
        searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_close_btn).imageAlpha = 0


        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Filtering already happens on every keystroke, so submit just reports itself handled.
            override fun onQueryTextSubmit(s: String): Boolean { // we already implemented the onquery text change event.
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                textToFilter = newText
                refreshFilter()
                return true
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.folderDocCheckMenu -> {
                docListFrag.setMultiSelectMode(null)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Back is consumed in order: multi-select is handled by the fragment first, then any active
     * text or flag filter is cleared, and only then does the activity close. Text cleared in the
     * search box leaves an empty string, not null, so one back press still goes to resetting
     * filters.
     */
    override fun onBackPressed() {
        if (docListFrag.multiSelectionMode) {
            docListFrag.setMultiSelectMode(true)
        } else if (filteredFlag != null || textToFilter != null) {
            // The search box and the flag selector show no filter again.
            searchView.setQuery("", false)
            findViewById<FlagSelector>(R.id.archiveFilterFlags)?.flagChanged(null)
            filteredFlag = null
            textToFilter = null
            refreshFilter()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Always sends text and flag together, so one filter change never drops the other. Because of
     * the 200 ms debounce, typing "abc" quickly delivers one filter with "abc".
     */
    fun refreshFilter() {

        _filterSource.onNext(
                IDocListFilters.Filter(
                        textToFilter,
                        filteredFlag
                )
        )
    }

    override fun updateTextFilter(text: String?) {
        textToFilter = text
        refreshFilter()
    }

    override fun updateFlagFilter(flag: KDIFlag?) {
        filteredFlag = flag
        refreshFilter()
    }


    /**
     * Touches stay blocked until unlockUI clears the same flag, so each lock needs a matching
     * unlock.
     */
    override fun lockUI() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // Block touches while the UI is locked
        window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    override fun unlockUI() {
        // Clear the "not touchables" so the user can interact again.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
    }

    /**
     * Touches checkMenu, so this must only be called after onCreateOptionsMenu; before that the
     * lateinit property throws.
     */
    override fun onMultiSelectChanged(enabled: Boolean) {

        // Show a cross while in multi-select mode and a check otherwise
        checkMenu.icon = if (enabled) {
            resources.getDrawable(R.drawable.ic_cross_white, null)
        } else {
            resources.getDrawable(R.drawable.ic_check_white, null)
        }
    }
}
