/*
 * Records pen dots from a bound pen service as CSV rows, shows a rolling live view of the most
 * recent dots, and shares the full recording as a CSV file. On create, the activity wires three
 * buttons, starts the pen service with a connect command and binds to it. When the binding
 * arrives, a subscription on the binder's dot stream formats each dot on the io thread and then
 * updates the live view on the main thread. The two collections are shared between those threads:
 * Clear empties both, and Send exports only allLines.
 */
package com.dallero.blackboard.activities

import android.content.Intent
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.dallero.blackboard.R
import com.dallero.blackboard.services.PenService
import com.dallero.blackboard.sync.neosmartpen.PenConnectionService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Collections
import java.util.Date
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import kr.neolab.sdk.ink.structure.DotType

class DotCsvActivity : AppCompatActivity() {

    /**
     * One CSV row per dot, in the column order of CSV_HEADER, kept until Clear is pressed. Dots are
     * added on the io thread while Clear and Send run on the main thread.
     */
    val allLines: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Formatted live-view rows, holding only the checked columns, kept oldest first and capped at
     * 20 by the mapping step so the view scrolls through recent dots.
     */
    val lines: Queue<String> = ConcurrentLinkedQueue<String>()

    /**
     * Set once the service connects and disposed in onDestroy; it stays null if the binder cast
     * fails.
     */
    private var dotUpdates: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dot_csv)

        // Toggles the properties panel: a visible panel is hidden, and an invisible or gone panel
        // is shown.
        findViewById<Button>(R.id.show_props).setOnClickListener {
            val target = findViewById<LinearLayout>(R.id.dot_props)
            val currentVisibility = findViewById<LinearLayout>(R.id.dot_props).visibility
            target.visibility = when (currentVisibility) {
                View.VISIBLE -> View.GONE
                View.INVISIBLE, View.GONE -> View.VISIBLE
                else -> View.GONE
            }
        }

        // Empties the export rows, the live-view rows and the text box, so the next export starts
        // from dots received after this press.
        findViewById<Button>(R.id.clear_dots).setOnClickListener {
            allLines.clear()
            findViewById<EditText>(R.id.live_view).setText("", TextView.BufferType.NORMAL)
            lines.clear()
        }

        // Builds the export file and offers it to other apps through a chooser.
        findViewById<Button>(R.id.send_dots).setOnClickListener {
            val rawFilename = findViewById<EditText>(R.id.dot_filename).text.toString()
            // A blank name falls back to the current epoch milliseconds, so repeated unnamed
            // exports get distinct files.
            val filename = if (rawFilename.isBlank()) Date().time.toString() else rawFilename
            val csvFile: File = File(cacheDir, "${filename}.csv")
            // writeText replaces a file left by an earlier export under the same name.
            csvFile.writeText(CSV_HEADER)
            // Iterating a synchronizedList needs its lock held; otherwise an add from the io
            // thread during joinToString could fail. Rows are joined without a trailing newline.
            csvFile.appendText(synchronized(allLines) { allLines.joinToString("\n") })

            val intent = Intent(Intent.ACTION_VIEW)
            // The file is exposed as a content URI, and the read flag lets the receiving app open
            // it without storage permission.
            val uri = FileProvider.getUriForFile(this, "com.dallero.blackboard.com.dallero.blackboard.provider", csvFile)
            intent.setDataAndType(uri, "text/csv")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra(Intent.EXTRA_STREAM, uri)

            startActivity(Intent.createChooser(intent, "Dot data"))
        }

        // The service is started before it is bound, so it keeps running after unbindService in
        // onDestroy. From API 26 on it must be started as a foreground service.
        val penServiceIntent = Intent(this, PenService::class.java).also {
            it.putExtra(PenService.PEN_COMMAND, PenService.CONNECT_PEN)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(penServiceIntent)
        } else {
            startService(penServiceIntent)
        }
        bindService(penServiceIntent, serviceConnection, BIND_AUTO_CREATE)
    }

    /**
     * Disposing first stops further dot updates before the connection is released.
     */
    override fun onDestroy() {
        super.onDestroy()
        dotUpdates?.dispose()
        unbindService(serviceConnection)
    }

    val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // If the binder is not a PenBinder, a toast is shown and no subscription is made.
            val binder = service as? PenConnectionService.PenBinder
                    ?: return Toast.makeText(this@DotCsvActivity, "Failed to initalize.", Toast.LENGTH_LONG).show()

            // For each dot, the map step reads the checkboxes at that moment, so toggling a column
            // only affects later rows. The full row is always stored for export whatever is
            // checked. The returned live-view text is then set on the main thread.
            dotUpdates = binder.csvDots.observeOn(Schedulers.io())
                    .map<String> { dot ->
                        val text = """
                        ${ if (findViewById<CheckBox>(R.id.dot_dotType).isChecked) "${when (dot.dotType) {
                            DotType.PEN_ACTION_DOWN.value -> "PEN_DOWN"
                            DotType.PEN_ACTION_UP.value -> "PEN_UP"
                            DotType.PEN_ACTION_MOVE.value -> "PEN_MOVE"
                            else -> "!!ERROR!!"
                        }}, " else ""}
                        ${ if (findViewById<CheckBox>(R.id.dot_x).isChecked) "${dot.x}, " else ""}
                        ${ if (findViewById<CheckBox>(R.id.dot_y).isChecked) "${dot.y}, " else ""}
                        ${ if (findViewById<CheckBox>(R.id.dot_pressure).isChecked) "${dot.pressure}, " else ""}
                        ${ if (findViewById<CheckBox>(R.id.dot_timestamp).isChecked) "${dot.timestamp}, " else ""}
                        ${ if (findViewById<CheckBox>(R.id.dot_tiltX).isChecked) "${dot.tiltX}, " else ""}
                        ${ if (findViewById<CheckBox>(R.id.dot_tiltY).isChecked) "${dot.tiltY}, " else ""}
                        ${ if (findViewById<CheckBox>(R.id.dot_twist).isChecked) "${dot.twist}, " else ""}
                        ${ if (findViewById<CheckBox>(R.id.dot_sectionId).isChecked) "${dot.sectionId}, " else ""}
                        ${ if (findViewById<CheckBox>(R.id.dot_ownerId).isChecked) "${dot.ownerId}, " else ""}
                        ${ if (findViewById<CheckBox>(R.id.dot_noteId).isChecked) "${dot.noteId}, " else ""}
                        ${ if (findViewById<CheckBox>(R.id.dot_pageId).isChecked) "${dot.pageId}, " else ""}
                        ${ if (findViewById<CheckBox>(R.id.dot_color).isChecked) "${dot.color}, " else ""}
                        ${ if (findViewById<CheckBox>(R.id.dot_penTipType).isChecked) "${dot.penTipType}, " else ""}
                        ${ if (findViewById<CheckBox>(R.id.dot_dotCount).isChecked) "${dot.dotCount}, " else ""}
                        ${ if (findViewById<CheckBox>(R.id.dot_totalImgCount).isChecked) "${dot.totalImgCount}, " else ""}
                        ${ if (findViewById<CheckBox>(R.id.dot_processImgCount).isChecked) "${dot.processImgCount}, " else ""}
                        ${ if (findViewById<CheckBox>(R.id.dot_successImgCount).isChecked) "${dot.successImgCount}, " else ""}
                        ${ if (findViewById<CheckBox>(R.id.dot_sendImgCount).isChecked) "${dot.sendImgCount}, " else ""}
                        """

                        // Stripping all whitespace removes the template's indentation and
                        // newlines, and each comma then gains a space. For example, with only x
                        // and y checked and x=12.5, y=3.1, the text becomes "12.5,3.1," and then
                        // "12.5, 3.1, \n".
                        val cleanedText = Regex("\\s").replace(text, "").replace(",", ", ") + "\n"
                        lines.add(cleanedText)

                        // After whitespace removal this yields a row such as "12.5,3.1,PEN_DOWN,…"
                        // in CSV_HEADER's column order. A dot type outside the three known values
                        // is written as "!!ERROR!!".
                        allLines.add("""
                        ${dot.x},
                        ${dot.y},
                        ${when (dot.dotType) {
                            DotType.PEN_ACTION_DOWN.value -> "PEN_DOWN"
                            DotType.PEN_ACTION_UP.value -> "PEN_UP"
                            DotType.PEN_ACTION_MOVE.value -> "PEN_MOVE"
                            else -> "!!ERROR!!"
                        }},
                        ${dot.pressure},
                        ${dot.timestamp},
                        ${dot.tiltX},
                        ${dot.tiltY},
                        ${dot.twist},
                        ${dot.sectionId},
                        ${dot.ownerId},
                        ${dot.noteId},
                        ${dot.pageId},
                        ${dot.color},
                        ${dot.penTipType},
                        ${dot.dotCount},
                        ${dot.totalImgCount},
                        ${dot.processImgCount},
                        ${dot.successImgCount},
                        ${dot.sendImgCount}
                        """.replace("\\s".toRegex(), ""))

                        // The live view shows only the most recent 20 dots
                        if (lines.size > 20) lines.poll()

                        // Rows are concatenated oldest first, and each already ends in a newline.
                        return@map lines.joinToString("")
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        findViewById<EditText>(R.id.live_view).setText(it, TextView.BufferType.NORMAL)
                    }
        }
    }

    companion object {
        /**
         * The header ends with a newline so the first appended row starts on its own line.
         */
        val CSV_HEADER = """x,y,dotType,pressure,timestamp,tiltX,tiltY,twist,sectionId,ownerId,noteId,pageId,color,penTipType,dotCount,totalImgCount,processImgCount,successImgCount,sendImgCount
"""

    }
}
