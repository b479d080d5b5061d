package com.dallero.blackboard.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.dallero.blackboard.R
import com.dallero.blackboard.sync.inking.IInkLoader
import com.dallero.blackboard.sync.inking.InkLoader
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.viewmodel.InkVM
import com.dallero.blackboard.viewmodel.KDIDocumentVM
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Shows a page's ink stroke by stroke on a slider. Saving splits the page at the chosen position
 * in the background, then returns to DocumentViewerActivity.
 */
class InkSplitActivity : AppCompatActivity() {
    lateinit var _pageId: String

    var totalStrokes: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ink_split)

        // get data from intent
        _pageId = intent.getStringExtra(ExtraKeyStrings.PAGE_ID)!!

        // get page
        val documentVM = KDIDocumentVM()
        // The intent must carry the PAGE_ID of an existing page; the !! here and on the extra
        // throw otherwise.
        val page = documentVM.getPage(_pageId)!!

        // check
        if (!page.containsInk) {
            // finish() only schedules the activity to close, so the toast after it is still shown.
            finish()
            Toast.makeText(this, getString(R.string.err_split_no_ink), Toast.LENGTH_SHORT).show()
            return
        } else {
            val model = InkVM()
            if (!model.canSplitInk(_pageId)) {
                finish()
                Toast.makeText(this, getString(R.string.err_split_no_ink), Toast.LENGTH_SHORT).show()
                return
            }
        }

        // get the ink
        // The ink file path is stored relative to the app's external files directory.
        val filePath = File(getExternalFilesDir(null), page.inkData.inkFilePath)
        val inkLoader : IInkLoader = InkLoader()
        val pageInk = inkLoader.load(filePath)

        // pass ink to view
        val inkView = findViewById<StrokeSplitterView>(R.id.strokeDisplayView)
        inkView.setInk(pageInk)

        // this nonsense gets the number of lines that make up the ink
        totalStrokes = pageInk.traces().size
        // Slider max and progress both start at the stroke count, so every stroke is visible at
        // first.
        setNumberOfStrokes(totalStrokes)

        // set button click listeners
        val backButton = findViewById<ImageButton>(R.id.backStroke)
        backButton.setOnClickListener {
            val slider : SeekBar = findViewById(R.id.strokeSlider)
            // SeekBar clamps progress to 0..max, so stepping below 0 or above max leaves it
            // unchanged.
            slider.progress = slider.progress - 1
        }

        val forwardButton = findViewById<ImageButton>(R.id.forwardStroke)
        forwardButton.setOnClickListener {
            val slider : SeekBar = findViewById(R.id.strokeSlider)
            slider.progress = slider.progress + 1
        }

        val sliderListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val pathView : StrokeSplitterView = findViewById(R.id.strokeDisplayView)
                // Progress is the number of visible strokes, whether it was set by dragging or by
                // the step buttons.
                pathView.setVisiblePaths(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        }
        val strokeSlider: SeekBar = findViewById(R.id.strokeSlider)
        strokeSlider.setOnSeekBarChangeListener(sliderListener)
    }

    // sets the slider range and position to the given stroke count
    // and shows that many strokes in the splitter view
    fun setNumberOfStrokes(strokeNum : Int) {
        val slider : SeekBar = findViewById(R.id.strokeSlider)
        slider.max = strokeNum
        slider.progress = strokeNum

        val pathView : StrokeSplitterView = findViewById(R.id.strokeDisplayView)
        pathView.setVisiblePaths(strokeNum)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_ink_split, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return when(item.itemId) {
            R.id.split_save -> {
                // get the line path from the drawing view
                val splitterView = findViewById<StrokeSplitterView>(R.id.strokeDisplayView)

                // split the page
                val pos = splitterView.splitPos
                // Only positions 1 through totalStrokes-1 are accepted, e.g. 1..9 for 10 strokes.
                // 0 or totalStrokes would leave one side with no traces.
                if (pos < 1 || totalStrokes-1 < pos) {
                    Toast.makeText(this, "Split does not contain any traces.", Toast.LENGTH_SHORT).show()
                    // Returning true marks the menu item as handled even though nothing was split.
                    return true;
                }

                // split the ink
                Single.just(Pair(_pageId, pos))
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .compose(object: SingleTransformer<Pair<String,Int>,Pair<String, Int>> {
                        override fun apply(single:Single<Pair<String, Int>>): SingleSource<Pair<String, Int>> {
                            // compose calls apply while the chain is built, on the main thread of
                            // this click, so the UI is locked before splitInk starts on the io
                            // scheduler.
                            lockUiDuringBackground()
                            return single
                        }
                    }).observeOn(Schedulers.io())
                    .map { (pageId, pos) -> InkVM().splitInk(this@InkSplitActivity, pageId, pos) }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ _ ->
                        unlockUiAfterBackground()
                        // CLEAR_TOP brings back an existing DocumentViewerActivity and drops the
                        // activities above it.
                        finish()
                        val intent = Intent(this@InkSplitActivity, DocumentViewerActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                    }, {
                        // A failed split leaves the screen open and usable again.
                        unlockUiAfterBackground()
                    })

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * FLAG_NOT_TOUCHABLE stops all touches on the window while the split runs, so the slider
     * cannot change mid-split.
     */
    private fun lockUiDuringBackground() {
        val progressBar = findViewById<ProgressBar>(R.id.split_progress)
        progressBar.visibility = View.VISIBLE
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    /**
     * The flag must be cleared here, or the window stays untouchable.
     */
    private fun unlockUiAfterBackground() {
        val progressBar = findViewById<ProgressBar>(R.id.split_progress)
        progressBar.visibility = View.GONE
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }
}
