package com.dallero.blackboard.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dallero.blackboard.R
import com.dallero.blackboard.sync.inking.IRenderInk
import com.dallero.blackboard.sync.neosmartpen.PenLineWidthScalar
import com.dallero.blackboard.sync.rendering.DemoInk
import com.dallero.blackboard.sync.rendering.LineWidthSettings
import com.dallero.blackboard.sync.rendering.PictureGenerator
import com.dallero.blackboard.utilities.LineWidthPrefs
import com.dallero.blackboard.views.InkCapablePhotoView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Previews line width settings on demo ink. Only the default button stores the current setting.
 */
class LineWidthActivity : AppCompatActivity() {
    private lateinit var demo: IRenderInk
    private lateinit var lwDefault: LineWidthSettings
    private lateinit var lw: LineWidthSettings
    private lateinit var mmDispFormat: String
    private val refreshInk: PublishSubject<LineWidthSettings>

    init {
        val subject: PublishSubject<LineWidthSettings> = PublishSubject.create()
        // redrawing of the demo ink is rate-limited
        refreshInk = subject
        // doOnEach runs on the caller's thread for every value. So mmDispFormat, lwDefault and the
        // content view must be set before the first onNext.
        subject.doOnEach{
            // make sure the text is up-to-date
            val txt = findViewById<TextView>(R.id.max_mm_display)
            txt.text = String.format(mmDispFormat, it.value?.mmMaxWidth)

            // the default button is only enabled when the setting differs from the default
            val btn = findViewById<Button>(R.id.setAsDefaultBtn)
            // LineWidthSettings is compared by value, so moving the slider back to the default
            // value disables the button again.
            btn.isEnabled = lwDefault != it.value

        }.throttleLast(500, TimeUnit.MILLISECONDS)
            .subscribe {
                // throttleLast emits at most one value per 500 ms, on the computation scheduler.
                // It redraws with the latest lw, not the emitted value.
                PictureGenerator().modify(demo, lw)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_line_width)

        mmDispFormat = getString(R.string.mm_disp_str)

        val demoInk = DemoInk().getDemoInk(assets)
        demo = demoInk.first
        val iv = findViewById<InkCapablePhotoView>(R.id.ink_demo_view)
        iv.isOnlyInk = true
        iv.setImageBitmap(demoInk.second)


        findViewById<InkCapablePhotoView>(R.id.ink_demo_view).renderInk = demo

        // for our basic settings, we will default with what we currently have
        lwDefault = LineWidthPrefs(this).lineWidthDefault
        lw = lwDefault

        // after a short delay the loading indicator is hidden and the demo ink redrawn
        Single
            .just(Unit)
            .subscribeOn(Schedulers.io())
            .delay(1000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
            .subscribe { _ ->
                // The delay runs on the main thread, so views can be touched here one second after
                // onCreate.
                findViewById<ProgressBar>(R.id.lw_loading).visibility = View.INVISIBLE
                PictureGenerator().modify(demo, lw)
            }

        // will scale the example ink
        refreshInk.onNext(lw)

        // Setup all listener functions
        setupListeners()
    }

    private fun setupListeners() {
        // the max line width can be adjusted
        findViewById<SeekBar>(R.id.maxWidthSelector).progress = PenLineWidthScalar.progressFromMM(lw.mmMaxWidth)
        findViewById<SeekBar>(R.id.maxWidthSelector).max = 100

        findViewById<SeekBar>(R.id.maxWidthSelector).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val mmWidth = PenLineWidthScalar.mmFromProgressBar(progress)
                // copy keeps the other fields and creates a new value, which is pushed to
                // refreshInk.
                lw = lw.copy(mmMaxWidth = mmWidth)
                refreshInk.onNext(lw)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // the set default button stores the last modified line-width
        findViewById<Button>(R.id.setAsDefaultBtn).setOnClickListener {
            // Only this click persists the setting; slider changes are lost when the activity
            // closes another way.
            LineWidthPrefs(this).setLineWidthDefault(lw)
            finish()
        }
    }
}
