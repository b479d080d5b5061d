/*
 * Shows three confirmation dialogs for folders: creating, renaming and deleting. Create and rename
 * inflate a layout with a single EditText, trim its text and reject a blank name or a name for
 * which the shared view model returns an existing folder id. Only when both checks pass do they
 * call the view model and report true through the caller's callback. Delete asks for a yes or no,
 * then finds and deletes the folder on an IO thread with RxJava and reports the outcome back on
 * the main thread.
 */
package com.dallero.blackboard.utilities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.dallero.blackboard.R
import com.dallero.blackboard.model.KDIFolder
import com.dallero.blackboard.viewmodel.KDIFolderVM
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The activity supplies the dialog context, the inflater, the string resources and the Toasts.
 */
class CreateFolderDialog(private var activity: Activity) {


    /**
     * Shared by the create and rename dialogs; delete builds its own instance on the background
     * thread instead.
     */
    private val kdiFolderVM = KDIFolderVM()

    /**
     * The callback fires only on success, always with true; a blank or duplicate name shows a
     * Toast and the callback is not called.
     */
    fun showDialog(folderCreated: (created: Boolean, kdiFolder : KDIFolder) -> Unit) {

        val builder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater

        // A null parent means the layout's root params are not applied, but AlertDialog.setView
        // sizes the view itself.
        @SuppressLint("InflateParams")
        val dialogView = inflater.inflate(R.layout.dialog_create_folder, null)
        val folderNameEt = dialogView.findViewById<EditText>(R.id.dialogFolderET)

        with(builder) {
            setView(dialogView)
                .setPositiveButton(activity.getString(R.string.create)
                    , DialogInterface.OnClickListener { dialog, id ->

                        Utilities.hideKeyboard(folderNameEt.context)

                        var folderName = folderNameEt.text.toString()
                        // Trimming makes "  " count as blank and " Notes " be checked and saved as
                        // "Notes".
                        folderName = folderName.trim()
                        // The dialog still closes after this Toast, because AlertDialog buttons
                        // dismiss on click, so the user must reopen it to retry.
                        if (folderName == "") {
                            Toast.makeText(activity, activity.getString(R.string.folder_name), Toast.LENGTH_LONG).show()
                        } else {
                            // A non-null id means the name is taken, so no folder is created.
                            val existingFolderId = kdiFolderVM.findFolderId(folderName)
                            if(existingFolderId != null) {
                                Toast.makeText(activity, activity.getString(R.string.folder_exist), Toast.LENGTH_LONG).show()
                            }else{
                                val kdiFolder = kdiFolderVM.createFolder(folderName,false)
                                folderCreated(true, kdiFolder)

                            }
                        }

                    })
                .setNegativeButton(activity.getString(R.string.cancel),
                    DialogInterface.OnClickListener { dialog, id ->
                        dialog.dismiss()
                    })
            create().show()
        }

    }

    /**
     * Follows the same validation as showDialog, but prefills the current name and reports only a
     * Boolean.
     */
    fun renameFolder(folderToRename: KDIFolder, folderRenamed: (renamed: Boolean) -> Unit) {

        val builder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater

        @SuppressLint("InflateParams")
        val dialogView = inflater.inflate(R.layout.dialog_rename_folder, null)
        val folderNameEt = dialogView.findViewById<EditText>(R.id.dialogFolderET)
        // The field starts with the old name, so the user edits rather than retypes it.
        folderNameEt.setText( folderToRename.name)

        with(builder) {
            setView(dialogView)
                .setPositiveButton(activity.getString(R.string.rename)
                    , DialogInterface.OnClickListener { dialog, id ->

                        Utilities.hideKeyboard(folderNameEt.context)
                        var folderName = folderNameEt.text.toString()
                        folderName = folderName.trim()
                        if (folderName == "") {
                            Toast.makeText(activity, activity.getString(R.string.folder_name), Toast.LENGTH_LONG).show()
                        } else {
                            val existingFolderId = kdiFolderVM.findFolderId(folderName)
                            if(existingFolderId != null) {
                                Toast.makeText(activity, activity.getString(R.string.folder_exist), Toast.LENGTH_LONG).show()
                            }else{
                                // The rename runs on the calling main thread, before the callback.
                                kdiFolderVM.rename(folderToRename, folderName)
                                folderRenamed(true)
                            }
                        }

                    })
                .setNegativeButton(activity.getString(R.string.cancel),
                    DialogInterface.OnClickListener { dialog, id ->
                        dialog.dismiss()
                    })
            create().show()
        }


    }

    /**
     * beginBackground runs on the main thread just before the deletion starts, letting the caller
     * show progress; it defaults to doing nothing.
     */
    fun deleteFolder(folderToDelete: KDIFolder, folderDeleted: (deleted: Boolean) -> Unit, beginBackground :  () -> Unit = {}) {

        val builder = AlertDialog.Builder(activity)

        with(builder) {

            setMessage(activity.getString(R.string.delete_confimation))
                .setPositiveButton(activity.getString( R.string.yes)
                    , DialogInterface.OnClickListener { dialog, id ->

                        beginBackground()
                        // observeOn(Schedulers.io()) moves the map step, and so the lookup and
                        // delete, off the main thread.
                        Single.just(folderToDelete.id)
                            .observeOn(Schedulers.io())
                            .map { fId ->

                                val vm = KDIFolderVM()
                                // If no folder is found for the id, nothing is deleted and the
                                // result is still true.
                                vm.getFolder(fId)?.let {
                                    return@map vm.delete(activity, it)
                                }

                                return@map true
                            }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ wasDeleted ->
                                folderDeleted(wasDeleted)
                            }, {
                                // A failed lookup or delete reports false instead of crashing.
                                folderDeleted(false)
                            })
                    })
                .setNegativeButton(activity.getString( R.string.no),
                    DialogInterface.OnClickListener { dialog, id ->
                        folderDeleted(false)
                    })
            // Cancelling reports false, so every button path calls folderDeleted exactly once.
            create().show()
        }

    }

}
