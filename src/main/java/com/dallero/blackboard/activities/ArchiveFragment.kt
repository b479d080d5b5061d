/*
 * Shows the document archive as a three-column grid and lets the user capture, filter,
 * multi-select and act on documents, and connect a smart pen. The host supplies filters through
 * IDocListFilters: onAttach subscribes, copies each Filter into the shared DocQuery and rebinds
 * the list. Multi-select is a mode switched by setMultiSelectMode or ended by selectDocument.
 * While it is on, the floating buttons are hidden, a merge/move/share/flag/delete bar fades in,
 * and multiSelectedDoc collects the picks. Pen state arrives from PenService streams subscribed at
 * construction and disposed in onDestroy, and setupPenButton uses the fabHidden and penConnected
 * fields to choose which pen button and icon to show.
 */
package com.dallero.blackboard.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dallero.blackboard.R
import com.dallero.blackboard.adapters.ArchiveAdapter
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIFlag
import com.dallero.blackboard.services.PenService
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.utilities.PenRequirements
import com.dallero.blackboard.utilities.Utilities
import com.dallero.blackboard.viewmodel.DocQuery
import com.dallero.blackboard.viewmodel.MultiModeVM
import com.dallero.blackboard.views.FlagSelector
import com.dallero.blackboard.views.IFlagChangeListener

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Calls show() and then animates the scale back to full size, returning the same button so calls
 * can be chained.
 */
internal fun FloatingActionButton.expandIn(): FloatingActionButton {
    show()
    animate().scaleX(1.0f).scaleY(1.0f)
    return this
}

class ArchiveFragment : Fragment(), IFlagChangeListener, IMultiSelector {
    /**
     * True while the floating buttons are hidden by scrolling or multi-select. showFAB and hideFAB
     * act only when this changes, and setupPenButton leaves buttons alone while it is set.
     */
    private var fabHidden: Boolean = false
    /**
     * Last pen state reported to setupPenButton. showFAB uses it to choose whether the info button
     * or the connect button comes back.
     */
    private var penConnected = false
    private lateinit var rootView: View
    override var multiSelectionMode: Boolean = false
    /**
     * Set only by a manual connect in onPenBtnClicked and cleared by every setupPenButton call. It
     * decides whether a failed connection shows a dialog.
     */
    private var userTriedConnectPen = false
    private var filterHandler : Disposable? = null
    private lateinit var filterSrc : IDocListFilters

    /**
     * The adapter is built from this same object, so the filter fields written in onAttach are the
     * ones the adapter was given.
     */
    var query = DocQuery("")
    private val adapter by lazy { ArchiveAdapter(query, this) }
    override var multiSelectedDoc: ArrayList<KDIDocument> = ArrayList()

    /**
     * Returns null while the fragment is detached or when the host does not implement IArchiveUI,
     * so callers use ?. and then do nothing.
     */
    fun listener() : IArchiveUI? {
        return context as? IArchiveUI
    }

    /**
     * Builds a three-column grid. The adapter also receives the layout manager, and
     * notifyDataSetChanged rebinds every row.
     */
    fun resetLayout(recyclerView: RecyclerView) {
        val lm = GridLayoutManager(activity, 3)
        recyclerView.layoutManager = lm
        recyclerView.adapter = adapter

        adapter.setLayoutManager( lm )
        adapter.notifyDataSetChanged()
    }

    override fun flagChanged(flag: KDIFlag?) {
        filterSrc.updateFlagFilter(flag)
    }

    /**
     * Any earlier subscription is disposed first so a reattach does not leave two handlers
     * running. The cast throws if the host does not implement IDocListFilters.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        filterHandler?.dispose() // unsubscribe last one.

        filterSrc = context as IDocListFilters
        // observeOn moves the debounced emissions to the main thread before views are touched. The
        // handler reads rootView, so it relies on onCreateView having run before the first Filter
        // arrives.
        filterHandler = this.filterSrc.onFilterUpdate
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    query.textFilter = it.text
                    query.flagFilter = it.flag
                    // Swapping in the same adapter with true removes and recycles the existing
                    // views, so every visible row is rebound under the new query filters.
                    rootView.findViewById<RecyclerView>(R.id.archiveRecyclerView).swapAdapter(adapter,true)

                }
    }

    override fun onDetach() {
        super.onDetach()
        // Stops filter updates once the fragment has no host.
        filterHandler?.dispose()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_archive, container, false)
        val archiveRecyclerView = rootView.findViewById<RecyclerView>(R.id.archiveRecyclerView)
        resetLayout(archiveRecyclerView)

        rootView.findViewById<RecyclerView>(R.id.archiveRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Scrolling down (dy > 0) hides the buttons, and scrolling up or a zero delta shows
            // them. This is skipped during multi-select so the buttons stay hidden behind the
            // action bar.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (!multiSelectionMode) {
                    if (dy > 0) hideFAB() else showFAB()
                }
            }
        })

        val fabClick = View.OnClickListener {
            val saveButton = rootView.findViewById<FloatingActionButton>(R.id.saveButton)
            // The shared-element name must match the one used in the camera screen for the button
            // to animate into it.
            val transitionOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(),
                    Pair.create(saveButton as View, "tCameraButton"))
            startActivity(Intent(context, CameraCaptureActivity::class.java), transitionOptions.toBundle())
        }

        rootView.findViewById<FloatingActionButton>(R.id.saveButton).setOnClickListener(fabClick)
        rootView.findViewById<FloatingActionButton>(R.id.connectPenBtn).setOnClickListener {
            onPenBtnClicked()
        }
        rootView.findViewById<FloatingActionButton>(R.id.penInfoButton).setOnClickListener {
            openPenSettings()
        }

        // Returning true consumes the long click, so the normal click handler does not also run.
        rootView.findViewById<FloatingActionButton>(R.id.connectPenBtn).setOnLongClickListener {
            openPenSettings()
            true
        }
        rootView.findViewById<FloatingActionButton>(R.id.penInfoButton).setOnLongClickListener {
            openPenSettings()
            true
        }

        rootView.findViewById<Button>(R.id.archiveMergeButton).setOnClickListener{
            // Merging needs at least two documents, while the other actions below need at least
            // one. The lambdas lock and unlock the host window and leave multi-select.
            if( multiSelectedDoc.size > 1 ) {
                MultiModeVM().mergeDocuments(multiSelectedDoc,
                        rootView.findViewById(R.id.archiveMergeButton),
                        {disableMultiSelectionMode(); listener()?.unlockUI() },
                        {listener()?.lockUI()})
            }
            else {
                Toast.makeText(context, this.getString(R.string.merge_requires_multiple_docs), Toast.LENGTH_SHORT).show()
            }
        }

        rootView.findViewById<Button>(R.id.archiveMoveButton).setOnClickListener {
            if (multiSelectedDoc.size > 0) {
                val intent = Intent(context, MoveToFolderActivity::class.java)
                // The result comes back to onActivityResult under REQUEST_CODE_MOVE_DOC with the
                // chosen folder.
                startActivityForResult(intent, REQUEST_CODE_MOVE_DOC)
            }
            else{
                Toast.makeText(context, this.getString(R.string.no_doc_selected), Toast.LENGTH_SHORT).show()
            }

        }
        rootView.findViewById<Button>(R.id.archiveShareButton).setOnClickListener {
            if (multiSelectedDoc.size > 0) {
                MultiModeVM().shareDocs(multiSelectedDoc,
                        rootView.findViewById(R.id.archiveShareButton),
                        {listener()?.lockUI()},
                        {disableMultiSelectionMode(); listener()?.unlockUI()})
            }
            else{
                Toast.makeText(context, this.getString(R.string.no_doc_selected), Toast.LENGTH_SHORT).show()
            }

        }
        // AppCompatResources loads the drawable through the support library, and it is set as the
        // button's top icon.
        val drawable = context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_flag) }
        rootView.findViewById<Button>(R.id.archiveFlagButton).setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)

        rootView.findViewById<Button>(R.id.archiveFlagButton).setOnClickListener {
            if (multiSelectedDoc.size > 0) {
                MultiModeVM().flagDocs(multiSelectedDoc,
                        rootView.rootView.findViewById<Button>(R.id.archiveFlagButton),
                        {disableMultiSelectionMode()})
            }
            else{
                Toast.makeText(context, this.getString(R.string.no_doc_selected), Toast.LENGTH_SHORT).show()
            }
        }
        rootView.findViewById<Button>(R.id.archiveDeleteButton).setOnClickListener {
            if (multiSelectedDoc.size > 0) {
                MultiModeVM().deleteDocuments(multiSelectedDoc,
                        rootView.findViewById(R.id.archiveDeleteButton),
                        {disableMultiSelectionMode()})
            }
            else{
                Toast.makeText(context, this.getString(R.string.no_doc_selected), Toast.LENGTH_SHORT).show()
            }
        }
        // The lambda's value becomes the listener's return, so what hideKeyboard returns decides
        // whether the touch is consumed.
        rootView.findViewById<RecyclerView>(R.id.archiveRecyclerView).setOnTouchListener { _, _ ->
            Utilities.hideKeyboard(requireContext())
        }

        rootView.findViewById<FlagSelector>(R.id.archiveFilterFlags).listener = this
        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Pen state may have changed while paused, so it is read fresh here. Live updates run only
        // between onResume and onPause.
        setupPenButton(PenRequirements(requireContext()).isPenConnected())
        adapter.startLiveUpdates()
    }
    override fun onPause() {
        super.onPause()
        adapter.stopLiveUpdates()
    }

    /**
     * These subscriptions start when the fragment object is built, before any view exists.
     * setupPenButton guards on context and fabHidden for that reason.
     */
    private val onPenConnected = PenService.onPenConnected.subscribe {
        setupPenButton(true)
    }

    private val onPenDisconnected = PenService.onPenDisconnected.subscribe {
        setupPenButton(false)
    }

    private val onConnectFailed = PenService.failedToConnect.subscribe {
        // The dialog is built before setupPenButton clears userTriedConnectPen. Retry clicks the
        // connect button, which goes back through onPenBtnClicked.
        if( userTriedConnectPen ) { // only show message if user was trying to force a reconnect.
            AlertDialog.Builder(context)
                    .setTitle(R.string.unable_to_connect)
                    .setMessage(R.string.unable_to_connect_desc)
                    .setPositiveButton(R.string.retry) { _,_ -> rootView.findViewById<FloatingActionButton>(R.id.connectPenBtn).performClick() }
                    .setNegativeButton(R.string.cancel) { di,_ -> di.cancel() }
                    .create().show()
        }
        setupPenButton(false)
    }
    /**
     * Disposes the three PenService subscriptions opened at construction so they stop calling into
     * a destroyed fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        onPenConnected.dispose()
        onPenDisconnected.dispose()
        onConnectFailed.dispose()
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////// Multi Select Methods//////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // The pager calls this when the tab changes. A newly visible tab always starts outside
        // multi-select with its buttons shown, and the context check skips the call made before
        // attach.
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            if(context != null) { // Only disable if the activity has been created.
                disableMultiSelectionMode()
                showFAB()
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun selectDocument(toSelect: KDIDocument) {
        // Toggles the document in the selection. For example, selecting A and then A again empties
        // the list, which ends multi-select.
        if (multiSelectedDoc.contains(toSelect)) multiSelectedDoc.remove(toSelect)
        else multiSelectedDoc.add(toSelect)
        if(!multiSelectedDoc.any()) disableMultiSelectionMode()
    }
    private fun showMultiModeBar()
    {
        val fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
        rootView.findViewById<LinearLayout>(R.id.archiveMultiModeBar).visibility = View.VISIBLE
        rootView.findViewById<LinearLayout>(R.id.archiveMultiModeBar).animation = fadeIn
    }

    private fun hideMultiModeBar()
    {
        val fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out)
        // The bar is set to GONE only when the fade ends, so it stays visible while fading out.
        fadeOut.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationEnd(animation: Animation) {
                rootView.findViewById<LinearLayout>(R.id.archiveMultiModeBar).visibility = View.GONE
            }
            override fun onAnimationRepeat(animation: Animation) { }
            override fun onAnimationStart(animation: Animation)  { }
        })
        rootView.findViewById<LinearLayout>(R.id.archiveMultiModeBar).startAnimation(fadeOut)
    }

    /**
     * toDisable = true disables, false enables, and null toggles based on the current mode. For
     * example, with multi-select on, null disables it.
     */
    override fun setMultiSelectMode(toDisable: Boolean?){
        if(toDisable ?: multiSelectionMode) disableMultiSelectionMode()
        else enableMultiSelectionMode()
    }

    private fun enableMultiSelectionMode() {
        // Requires the view to exist. The previous selection is cleared only here on entry, not
        // when the mode ends.
        if(context != null && this::rootView.isInitialized ) { // only if activity is created.
            if (!multiSelectionMode) {
                multiSelectionMode = true
                multiSelectedDoc.clear()
                (context as? IArchiveUI)?.onMultiSelectChanged(true)
                hideFAB()
                showMultiModeBar()
            }
        }
    }
    fun disableMultiSelectionMode() {
        if(multiSelectionMode) {
            multiSelectionMode = false
            // Rebinds every row so items drop their selected look. The host's icon is switched
            // back through IArchiveUI.
            adapter.notifyDataSetChanged()
            (context as? IArchiveUI)?.onMultiSelectChanged(false)
            showFAB()
            hideMultiModeBar()
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// FLOATING ACTION BUTTONS METHODS ///////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private fun expandIn(fab: FloatingActionButton) = fab.expandIn()

    private fun showFAB()
    {
        // The save button always returns, plus the pen button matching penConnected.
        // setupPenButton then re-reads the real pen state and corrects the choice. requireContext
        // throws if detached.
        if(fabHidden) {
            fabHidden = false
            expandIn(rootView.findViewById<FloatingActionButton>(R.id.saveButton))
            if (penConnected) {
                expandIn(rootView.findViewById<FloatingActionButton>(R.id.penInfoButton))
            } else {
                expandIn(rootView.findViewById<FloatingActionButton>(R.id.connectPenBtn))
            }
            setupPenButton(PenRequirements(requireContext()).isPenConnected())
        }
    }

    private fun hideFAB()
    {
        if(!fabHidden){
            fabHidden = true
            // The flag is set even before the view exists, so a later showFAB still restores the
            // buttons.
            if(this::rootView.isInitialized) {
                rootView.findViewById<FloatingActionButton>(R.id.saveButton).hide()
                rootView.findViewById<FloatingActionButton>(R.id.connectPenBtn).hide()
                rootView.findViewById<FloatingActionButton>(R.id.penInfoButton).hide()
            }
        }
    }

    @Synchronized
    fun setupPenButton(isConnected: Boolean)
    {
        // State is stored before the early returns, so hidden buttons still come back in the right
        // state.
        penConnected = isConnected // set internal state
        userTriedConnectPen = false  // reset the user's connect attempt
        if(fabHidden) return

        if( context == null ) return

        // A paired-but-disconnected pen gets the not-connected icon, and a never-paired pen gets
        // the never-connected icon.
        if( PenRequirements(context!!).isPenPaired() )
            rootView.findViewById<FloatingActionButton>(R.id.connectPenBtn).setImageResource(R.drawable.ic_carboncopy_not_connected)
        else
            rootView.findViewById<FloatingActionButton>(R.id.connectPenBtn).setImageResource(R.drawable.ic_carboncopy_never_connected)

        if (isConnected) { //pen connected
            rootView.findViewById<FloatingActionButton>(R.id.penInfoButton).show()
            rootView.findViewById<FloatingActionButton>(R.id.connectPenBtn).hide()
        } else {
            rootView.findViewById<FloatingActionButton>(R.id.connectPenBtn).show()
            rootView.findViewById<FloatingActionButton>(R.id.penInfoButton).hide()
        }
    }

    private fun onPenBtnClicked()
    {
        // Without a paired pen, an info dialog is shown instead of a connect attempt. It offers a
        // learn-more link and a way into pen settings.
        if (!PenRequirements(requireContext()).isPenPaired()) {
            val inflater : LayoutInflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.dialog_carbon_copy, null)
            val drawable = context?.let { AppCompatResources.getDrawable(it, R.drawable.ic_carboncopy_full) }
            view.findViewById<ImageView>(R.id.cc_logo).setImageDrawable(drawable)

            val ccDialog = AlertDialog.Builder(requireContext()).setView(view).create()
            view.findViewById<ImageView>(R.id.cc_close).setOnClickListener { ccDialog.cancel() }
            view.findViewById<Button>(R.id.learnMoreButton).setOnClickListener {
                ccDialog.cancel()
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.cc_learn_more_url)))
                startActivity(intent)
            }
            view.findViewById<Button>(R.id.connectPenButton).setOnClickListener {
                ccDialog.cancel()
                openPenSettings()
            }

            ccDialog.show()
            return
        }

        userTriedConnectPen = true

        val penIntent = Intent(context, PenService::class.java)
        penIntent.putExtra(PenService.PEN_COMMAND, PenService.CONNECT_PEN) // Request pen connection
        // From Android 8.0 (API 26) a service started from the app in this state must be started
        // as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            requireContext().startForegroundService(penIntent)
        else
            requireContext().startService(penIntent)
    }

    private fun openPenSettings() {
        startActivity(Intent(context, ConnectSmartPenActivity::class.java))
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result for this request ends multi-select, including a cancel. Only RESULT_OK moves
        // the selection, and it expects an intent carrying FOLDER_ID.
        if(requestCode == REQUEST_CODE_MOVE_DOC)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                val folderIdMoveTo = data!!.getStringExtra(ExtraKeyStrings.FOLDER_ID)
                MultiModeVM().moveToFolder(multiSelectedDoc, folderIdMoveTo)
            }
            disableMultiSelectionMode()
        }
    }

    companion object {
        /**
         * Request code that matches the move-to-folder result in onActivityResult.
         */
        const val REQUEST_CODE_MOVE_DOC = 103
    }
}
