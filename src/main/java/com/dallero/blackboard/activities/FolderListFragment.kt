/*
 * Shows the archive's folder list: a RecyclerView backed by FolderListAdapter, three fixed entries
 * (gallery, flagged, erased) and a create-folder button. onAttach subscribes to the host's filter
 * stream, and each update swaps in a new adapter built with the filter text; onDetach disposes
 * that subscription. The fragment hands itself to each adapter as IModifyFolder, so rename and
 * delete requests from rows come back here and open CreateFolderDialog. setupSystemOptions
 * registers a Realm listener for the erased folder's count, and onDestroyView removes it through
 * removeErasedListener.
 */
package com.dallero.blackboard.activities

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dallero.blackboard.R
import com.dallero.blackboard.adapters.FolderListAdapter
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIFolder
import com.dallero.blackboard.utilities.CreateFolderDialog
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.viewmodel.DocQuery
import com.dallero.blackboard.viewmodel.FlaggedDocsFilter
import com.dallero.blackboard.viewmodel.KDIFolderVM
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.realm.RealmChangeListener
import io.realm.RealmList

class FolderListFragment : Fragment() , IModifyFolder{


    /**
     * Starts unfiltered and is replaced both in onCreateView and on every filter update, so code
     * must read this field each time rather than keep an older adapter.
     */
    private var archiveFolderAdapter: FolderListAdapter = FolderListAdapter(null, this)

    /**
     * Live from onAttach to onDetach; holds the subscription to the host's onFilterUpdate stream.
     */
    private var filterHandler: Disposable? = null

    /** Removes the erased folder's count listener that the current view added. */
    private var removeErasedListener: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v =  inflater.inflate(R.layout.fragment_folder_list, container, false)

        // Each new view gets a fresh adapter with a null filter, so text from an earlier filter
        // update does not reach it until the next emission.
        archiveFolderAdapter = FolderListAdapter(null, this)
        val layoutManager = LinearLayoutManager(context)
        v.findViewById<RecyclerView>(R.id.archiveRecyclerView).adapter = archiveFolderAdapter
        v.findViewById<RecyclerView>(R.id.archiveRecyclerView).layoutManager = layoutManager

        // Touching the list hides the keyboard opened by the activity's search field
        v.findViewById<RecyclerView>(R.id.archiveRecyclerView).setOnTouchListener { view, motionEvent ->
            val inputManager = (context as ArchiveActivity).getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Both casts require the host to be ArchiveActivity with a searchEditText view, or the
            // touch throws.
            inputManager.hideSoftInputFromWindow((context as ArchiveActivity).findViewById<EditText>(R.id.searchEditText).windowToken, 0)
        }

        setupSystemOptions(v)

        archiveFolderAdapter.notifyDataSetChanged()
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs before the view goes so the Realm listener stops writing into a detached TextView;
        // nulling it keeps a later call from removing the listener twice.
        removeErasedListener?.invoke()
        removeErasedListener = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Disposing first means a second attach replaces the old subscriber instead of adding
        // another one.
        filterHandler?.dispose()
        // The host must implement IDocListFilters or the cast throws. Each update builds a new
        // adapter carrying the filter text, on the main thread, and sets it on the list.
        filterHandler = (context as IDocListFilters).onFilterUpdate.observeOn(AndroidSchedulers.mainThread()).subscribe {
            archiveFolderAdapter = FolderListAdapter(it.text, this@FolderListFragment)
            view?.findViewById<RecyclerView>(R.id.archiveRecyclerView)?.adapter = archiveFolderAdapter
        }

    }

    override fun onDetach() {
        super.onDetach()
        // The field is not cleared, but the next onAttach disposes it again, which RxJava treats
        // as a no-op.
        filterHandler?.dispose()
    }

    private fun setupSystemOptions(rootView: View) {

        // context!! throws if the fragment is detached; this only runs from onCreateView, while
        // attached.
        val iconTint = ColorStateList.valueOf(ContextCompat.getColor(context!!, android.R.color.black))

        val galleryView = rootView.findViewById<View>(R.id.galleryFolder)
        galleryView.findViewById<TextView>(R.id.folderTitleTV).setText(R.string.gallery_folder_name)
        galleryView.findViewById<TextView>(R.id.folderSubtitleTV).setText(R.string.gallery_folder_desc)
        // The fixed entries reuse the folder row layout; INVISIBLE hides the radio button but
        // keeps its space in the row.
        galleryView.findViewById<RadioButton>(R.id.folderRadioBtn).apply {
            visibility = View.INVISIBLE
        }

        galleryView.setOnClickListener { v ->
            val intent = Intent(v.context, FolderDocsActivity::class.java)
            // The three entries differ only in the query they pass: a bare DocQuery here, a
            // FlaggedDocsFilter for flagged, and the erased folder id for erased.
            intent.putExtra(ExtraKeyStrings.DOC_QUERY, DocQuery())
             intent.putExtra(ExtraKeyStrings.QUERY_TITLE, getString(R.string.gallery_folder_name))
            v.context.startActivity(intent)
        }


        val flaggedView = rootView.findViewById<View>(R.id.flaggedFolder)
        flaggedView.findViewById<TextView>(R.id.folderTitleTV).setText(R.string.flagged_folder_name)
        flaggedView.findViewById<TextView>(R.id.folderSubtitleTV).setText(R.string.flagged_folder_desc)
        flaggedView.findViewById<ImageView>(R.id.imageView4).setImageResource(R.drawable.ic_flag)
        flaggedView.findViewById<RadioButton>(R.id.folderRadioBtn).apply {
            visibility = View.INVISIBLE
        }
        // Only the flagged and erased icons get the black tint; the gallery icon keeps the
        // layout's look.
        ImageViewCompat.setImageTintList(flaggedView.findViewById(R.id.imageView4), iconTint);

        flaggedView.setOnClickListener { v ->
            val intent = Intent(v.context, FolderDocsActivity::class.java)
            val query = DocQuery().apply {
                addFilter(FlaggedDocsFilter())
            }
            intent.putExtra(ExtraKeyStrings.DOC_QUERY, query)
            intent.putExtra(ExtraKeyStrings.QUERY_TITLE, getString(R.string.flagged_folder_name))
            v.context.startActivity(intent)
        }

        val erasedView = rootView.findViewById<View>(R.id.erasedFolder)
        erasedView.findViewById<TextView>(R.id.folderTitleTV).setText(R.string.erased_folder_name)
        erasedView.findViewById<ImageView>(R.id.imageView4).setImageResource(R.drawable.ic_delete_doc)
        erasedView.findViewById<RadioButton>(R.id.folderRadioBtn).apply {
            visibility = View.INVISIBLE

        }
        ImageViewCompat.setImageTintList(erasedView.findViewById(R.id.imageView4), iconTint);

        // If no erased folder is found, the subtitle stays empty, no listener is added and
        // removeErasedListener stays null.
        val erasedFolder = KDIFolderVM().erasedFolder()
        erasedFolder?.let {
            erasedView.findViewById<TextView>(R.id.folderSubtitleTV).apply {
                // total_docs is used as a format string for the count, so a folder holding 3
                // documents formats it with 3.
                text = this@FolderListFragment.context?.getString(R.string.total_docs)?.format(it.documents.size)
            }
            // Keeps the count current as documents change; with no context the format yields null
            // and the subtitle is cleared. The listener goes with the view, in onDestroyView.
            val docs = it.documents
            val listener = RealmChangeListener<RealmList<KDIDocument>> { changedDocs ->
                erasedView.findViewById<TextView>(R.id.folderSubtitleTV).apply {
                    text = this@FolderListFragment.context?.getString(R.string.total_docs)?.format(changedDocs.size)
                }
            }
            docs.addChangeListener(listener)
            // Captures the same RealmList the listener was added to, so removal matches the
            // registration.
            removeErasedListener = { docs.removeChangeListener(listener) }
        }
        erasedView.setOnClickListener {v ->
            val intent = Intent(v.context, FolderDocsActivity::class.java)
            intent.putExtra(ExtraKeyStrings.DOC_QUERY, DocQuery(KDIFolderVM.erasedFolderId) )
            intent.putExtra(ExtraKeyStrings.QUERY_TITLE, getString(R.string.erased_folder_name))
            v.context.startActivity(intent)
        }

        // A long press opens a menu whose one handled item empties the erased folder.
        erasedView.setOnLongClickListener { v ->
            val popup = PopupMenu(v.context, v)
            popup.inflate(R.menu.folder_list_erase_menu)
            popup.setOnMenuItemClickListener { item ->
                when(item.itemId) {
                    R.id.emptyErasedFolder -> {
                        val kdiFolderVM = KDIFolderVM()
                        // The folder is looked up again when the item is chosen, not taken from
                        // the view setup, so a folder created since then is found.
                        val erasedFolder = kdiFolderVM.erasedFolder()
                        erasedFolder?.let {
                            // activity!! throws if the fragment has been detached by the time the
                            // menu item is picked.
                            kdiFolderVM.delete(activity!!, erasedFolder)

                        }

                    }
                }
                // Returning true marks the menu click as handled for every item, including ones
                // this when does not match.
                true
            }
            popup.show()
            // Consuming the long press keeps the ordinary click listener from also opening the
            // erased folder.
            true
        }

        rootView.findViewById<View>(R.id.createFolder).setOnClickListener {
            activity?.let {
                val dialog = CreateFolderDialog(it)
                // The dialog's result is ignored here; nothing in this fragment reacts to the new
                // folder.
                dialog.showDialog { confirmed, _ ->

                }
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Redraws the rows whenever the fragment comes back to the front, such as after returning
        // from FolderDocsActivity.
        archiveFolderAdapter.notifyDataSetChanged()
    }

    companion object {
        fun newInstance() =
                FolderListFragment().apply {
                    // The Bundle is empty and nothing in this fragment reads it.
                    arguments = Bundle()
                }
    }

    /**
     * Called by adapter rows through IModifyFolder; the outcome is only logged, and nothing
     * happens when there is no activity.
     */
    override fun renameFolder(folder: KDIFolder) {
        activity?.let { fragActivity ->
            val dialog = CreateFolderDialog(fragActivity)
            dialog.renameFolder(folder) { confirmed ->
                Log.v("FolderListFragment","folder renamed: $confirmed")
            }
        }
    }

    /**
     * Like renameFolder, it does nothing without an activity and only logs the dialog's result.
     */
    override fun deleteFolder(folder: KDIFolder) {
        activity?.let { fragActivity ->
            val dialog = CreateFolderDialog(fragActivity)
            dialog.deleteFolder(folder, { confirmed ->
                Log.v("FolderListFragment","folder deleted: $confirmed")
            })
        }
    }
}
