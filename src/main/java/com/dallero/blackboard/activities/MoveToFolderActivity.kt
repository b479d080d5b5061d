/*
 * Shows the folders supplied by MoveToFolderAdapter in a vertical RecyclerView, lets the user add
 * a folder through CreateFolderDialog and refresh that list, and offers a button that ends the
 * screen with RESULT_OK and an empty FOLDER_ID extra for the caller to read.
 */
package com.dallero.blackboard.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dallero.blackboard.R
import com.dallero.blackboard.adapters.MoveToFolderAdapter
import com.dallero.blackboard.model.KDIFolder
import com.dallero.blackboard.utilities.CreateFolderDialog
import com.dallero.blackboard.utilities.ExtraKeyStrings
import androidx.appcompat.app.AppCompatActivity

class MoveToFolderActivity: AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_move_to_folder)

        // The non-null assertion throws if the activity's theme provides no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val adapter = MoveToFolderAdapter()
        val rvLayoutManager = LinearLayoutManager(applicationContext)
        findViewById<RecyclerView>(R.id.moveToRecyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.moveToRecyclerView).layoutManager = rvLayoutManager
        adapter.notifyDataSetChanged()

        findViewById<View>(R.id.createFolderButton).setOnClickListener {
            val cfd = CreateFolderDialog(this)
            cfd.showDialog { isValid: Boolean, folder: KDIFolder ->
                if (isValid) {
                    // The adapter's folder data is reloaded before notifyDataSetChanged, so the
                    // redraw shows the newly created folder; this runs only when the dialog
                    // reports a valid result.
                    adapter.updateFolders()
                    adapter.notifyDataSetChanged()
                }
            }
        }

        findViewById<View>(R.id.removeFromFoldersButton).setOnClickListener {
            val intent = Intent()
            // The caller receives an empty string under FOLDER_ID instead of a folder id.
            intent.putExtra(ExtraKeyStrings.FOLDER_ID, "")
            setResult(RESULT_OK, intent)
            finish()
        }
    }
}
