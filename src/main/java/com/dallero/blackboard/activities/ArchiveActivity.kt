/*
 * Hosts the archive screen: a two-tab pager (an ArchiveFragment tab and a FolderListFragment tab),
 * a search box, a flag filter, and header buttons for multi-select and settings. Each text or flag
 * change updates searchText or filteredFlag, then pushes a combined Filter into a BehaviorSubject.
 * Fragments subscribe to the debounced onFilterUpdate, so a burst of keystrokes reaches them as
 * one filter 200 ms after the last one. Fragments call back through IArchiveUI to lock or unlock
 * the window and to swap the multi-select icon, and the activity reaches the current fragment
 * through IMultiSelector. onCreate also forwards a document ID from its intent to the viewer and,
 * in the first onCreate of the process, runs the walkthrough or the registration prompt.
 */
package com.dallero.blackboard.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.google.android.material.tabs.TabLayout
import com.dallero.blackboard.R
import com.dallero.blackboard.model.KDIFlag
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.utilities.KDISharedPrefs
import com.dallero.blackboard.views.FlagSelector

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_archive.*

class ArchiveActivity: AppCompatActivity(), IDocListFilters, IArchiveUI {

    /**
     * The [androidx.viewpager.widget.PagerAdapter] that will provide
     * fragments for each of the sections. We use a
     * [FragmentPagerAdapter] derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a [androidx.fragment.app.FragmentStatePagerAdapter].
     */
    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter

    // Current filter values, where null means no filter. onBackPressed treats both being null as
    // having nothing left to clear.
    private var searchText: String? = null
    private var filteredFlag: KDIFlag? = null
    // A BehaviorSubject keeps the latest Filter, so a fragment that subscribes later still
    // receives the current filter rather than waiting for the next change.
    private val _filterUpdater = BehaviorSubject.create<IDocListFilters.Filter>()
    // Debounce drops intermediate values: typing "abc" within 200 ms delivers a single
    // Filter("abc", flag). Emissions then arrive on RxJava's computation scheduler, so subscribers
    // must move to the main thread before touching views.
    override val onFilterUpdate: Observable<IDocListFilters.Filter> =
            _filterUpdater.debounce(200, TimeUnit.MILLISECONDS)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_archive)
        // Consent is asked in a separate activity started on top of this one, so the archive setup
        // below still runs behind it.
        CrashConsentActivity.requestConsentIfNeeded(this)
        setupOnClickListeners()
        // Seeds a no-filter value so every subscriber gets a starting Filter even if the user
        // never types or picks a flag.
        _filterUpdater.onNext(IDocListFilters.Filter(null, null))

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager, this)

        // Set up the ViewPager with the sections adapter.
        container.adapter = mSectionsPagerAdapter

        tabs.setupWithViewPager(container)
        tabs.setSelectedTabIndicatorColor(resources.getColor(android.R.color.white))
        container.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(container))
        container.currentItem = 0

        // A document ID in the launching intent is passed on to DocumentViewerActivity, which
        // opens above the archive.
        if (intent.hasExtra(ExtraKeyStrings.DOCUMENT_ID)) {
            val docIntent = Intent(applicationContext, DocumentViewerActivity::class.java)
            docIntent.putExtra(ExtraKeyStrings.DOCUMENT_ID, intent.getStringExtra(ExtraKeyStrings.DOCUMENT_ID))
            startActivity(docIntent)
        }

        // instanceCount only grows, so the prompts below run only in the first onCreate of the
        // process, not on rotation or relaunch.
        instanceCount++
        if (instanceCount == 1) {
            // On first run the walkthrough is shown and the registration prompt waits for a later
            // process start, because this is an if/else chain.
            if (KDISharedPrefs(this).firstRun) {
                KDISharedPrefs(this).firstRun = false
                val walkthroughIntent = Intent(applicationContext, WalkthroughActivity::class.java)
                startActivity(walkthroughIntent)
            } else if (!KDISharedPrefs(this).havePromptedToRegister) {
                // The flag is stored before the dialog shows, so the prompt appears at most once
                // even if the dialog never gets an answer.
                KDISharedPrefs(this).havePromptedToRegister = true
                AlertDialog.Builder(this)
                        .setTitle(R.string.product_registration)
                        .setMessage(R.string.product_registration_prompt)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes) { _, _ ->
                            val urlIntent = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(getString(R.string.product_registration_url))
                            )
                            startActivity(urlIntent)
                        }
                        .setNegativeButton(R.string.no) { _, _ -> }
                        .show()
            }
        }
    }

    // Back has three outcomes in priority order: leave multi-select mode, then clear any active
    // filters, and only when neither applies finish normally.
    override fun onBackPressed() {
        val listFragment = archiveFragment()
        if (listFragment?.multiSelectionMode == true) {
            // The argument is setMultiSelectMode's toDisable, so true always turns multi-select
            // off here.
            listFragment.setMultiSelectMode(true)
        }
        else if (filteredFlag == null && searchText == null)
            super.onBackPressed()
        else {
            searchEditText.setText("")
            // The flag selector shows none chosen again.
            findViewById<FlagSelector>(R.id.archiveFilterFlags)?.flagChanged(null)
            filteredFlag = null
            searchText = null
            refreshFilter()
        }
    }

    // instantiateItem returns the fragment the pager shows, also one restored after recreation.
    // This is null when the current tab is not an IMultiSelector.
    private fun archiveFragment(): IMultiSelector? =
            mSectionsPagerAdapter.instantiateItem(container, container.currentItem) as? IMultiSelector

    override fun updateTextFilter(text: String?) {
        searchText = text
        refreshFilter()
    }

    override fun updateFlagFilter(flag: KDIFlag?) {
        filteredFlag = flag
        refreshFilter()
    }

    // Every filter change goes through here, so subscribers always get both fields together, never
    // just one.
    fun refreshFilter() {
        _filterUpdater.onNext(IDocListFilters.Filter(searchText, filteredFlag))
    }

    private fun setupOnClickListeners() {
        // Passing null tells the fragment to toggle its current multi-select state.
        multiSelectButton.setOnClickListener { archiveFragment()?.setMultiSelectMode(null) }
        settingsButton.setOnClickListener { startActivity(Intent(applicationContext, SettingsActivity::class.java)) }
        // afterTextChanged gives "" rather than null once the box is emptied by typing. That empty
        // string is not null, so onBackPressed still takes the clear-filters branch for it.
        searchEditText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                searchText = s.toString()
                refreshFilter()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        })
    }


    // FLAG_NOT_TOUCHABLE makes the whole window ignore touches, including the back gesture's
    // views, until unlockUI clears the flag. Each lockUI needs a matching unlockUI.
    override fun lockUI() {
        progressBar.visibility = View.VISIBLE
        window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
    }

    override fun unlockUI() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        progressBar.visibility = View.INVISIBLE
    }

    // Shows a clear icon while multi-select is on and a check icon while it is off.
    override fun onMultiSelectChanged(enabled: Boolean) {
        multiSelectButton.setImageResource(if (enabled) R.drawable.ic_action_clear else R.drawable.ic_action_check)
    }

    // The fragment is created once, when the tab is built, so getItem always returns the same
    // instance per position. After recreation the pager shows the restored fragment instead.
    private inner class Tab(
            titleRes: Int,
            fragCreator: () -> Fragment
    ) {

        val title = getString(titleRes)
        val fragment = fragCreator()
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(
            fm: FragmentManager,
            filterSrc: IDocListFilters
    ) : FragmentPagerAdapter(fm) {

        /**
         * Tab order sets pager positions: 0 is ArchiveFragment and 1 is FolderListFragment.
         * getCount follows the list size.
         */
        private val tabs = listOf(
                Tab(R.string.tab_text_inbox) { ArchiveFragment() },
                Tab(R.string.tab_text_folders) { FolderListFragment.newInstance() }
        )

        override fun getPageTitle(position: Int): CharSequence = tabs[position].title

        override fun getItem(position: Int): Fragment = tabs[position].fragment

        override fun getCount(): Int = tabs.size

    }


    // Lives for the whole process and is only incremented, never reset, in this class.
    companion object {
        var instanceCount = 0
    }
}
