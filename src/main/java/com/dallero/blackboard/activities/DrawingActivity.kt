/*
 * Hosts the drawing screen with a toolbar and two floating buttons. Undo forwards to undoDrawing
 * on the DrawingInkView with id drawingTest. Save only shows a "No action." snackbar, so nothing
 * is stored.
 */
package com.dallero.blackboard.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.dallero.blackboard.R
import com.dallero.blackboard.views.DrawingInkView

class DrawingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drawing)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        // Installing the toolbar as the support action bar lets it show the activity title and
        // menu.
        setSupportActionBar(toolbar)

        findViewById<FloatingActionButton>(R.id.undo).setOnClickListener {
            findViewById<DrawingInkView>(R.id.drawingTest).undoDrawing()
        }

        findViewById<FloatingActionButton>(R.id.save).setOnClickListener {
            Snackbar.make(findViewById<FloatingActionButton>(R.id.save), "No action.", Snackbar.LENGTH_SHORT).show()
        }
    }

}
