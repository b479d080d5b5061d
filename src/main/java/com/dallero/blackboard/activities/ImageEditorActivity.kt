/*
 * Lets the user edit one captured page image: it loads the picture off the main thread, shows it
 * in a DrawingInkView for drawing, and applies an enhancement level picked on a vertical seek bar.
 * For pages that hold ink, it also offers line-width controls. The launching intent sets the mode:
 * a document id adds a new page to that document, a page id edits a stored page, and neither
 * passes the results on to SaveCaptureActivity. Saving gives the original, enhanced and drawing
 * bitmaps plus ink to SaveImagesToFile, then writes the returned paths as that mode requires.
 * Three slide-in menus share one cover view and are kept mutually exclusive by state held on enum
 * constants.
 */
package com.dallero.blackboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar
import com.dallero.blackboard.R
import com.dallero.blackboard.adapters.DrawingColorAdapter
import com.dallero.blackboard.adapters.DrawingThicknessAdapter
import com.dallero.blackboard.adapters.DrawingToolAdapter
import com.dallero.blackboard.model.KDIInkData
import com.dallero.blackboard.model.KDIPage
import com.dallero.blackboard.sync.inking.InkLoader
import com.dallero.blackboard.sync.neosmartpen.PenLineWidthScalar
import com.dallero.blackboard.sync.rendering.LineWidthSettings
import com.dallero.blackboard.sync.rendering.PictureGenerator
import com.dallero.blackboard.sync.util.TaskForResult
import com.dallero.blackboard.utilities.ExtraKeyStrings
import com.dallero.blackboard.utilities.LineWidthPrefs
import com.dallero.blackboard.utilities.SaveArgs
import com.dallero.blackboard.utilities.SaveImagesToFile
import com.dallero.blackboard.viewmodel.EnhanceVM
import com.dallero.blackboard.viewmodel.InkVM
import com.dallero.blackboard.viewmodel.KDIDocumentVM
import com.dallero.blackboard.views.DrawingInkView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_image_editor.*
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

class ImageEditorActivity : AppCompatActivity() {

    companion object {
        init {
            // Runs once, when the companion object is first initialized, so the native library is
            // loaded before any instance of this activity is used.
            System.loadLibrary("native-lib")
        }
    }

    private lateinit var mSlideIn: Animation
    private lateinit var mSlideOut: Animation
    /**
     * Decoded, unenhanced image. Every enhancement starts again from this bitmap, so levels never
     * stack on top of each other.
     */
    lateinit var originalBitmap: Bitmap
    /**
     * Bitmap currently on screen. It starts as the loaded image and is replaced by each finished
     * enhancement.
     */
    lateinit var enhancedBitmap: Bitmap
    var drawingToolAdapter: DrawingToolAdapter = DrawingToolAdapter()
    var drawingColorAdapter: DrawingColorAdapter = DrawingColorAdapter()
    var drawingThicknessAdapter: DrawingThicknessAdapter = DrawingThicknessAdapter()
    private var enhanceTask: Disposable? = null
    private var isOnlyInk = false
    private var toEditDocId: String? = null
    /**
     * Setting a page id also asks InkVM whether that page's ink can be split or enhanced. That
     * turns the back button into a split button and sends the enhance button to the ink-width menu
     * instead of the slider. Setting null changes neither.
     */
    var toEditPageId: String? = null
        set(value) {
            field = value
            value?.let {
                if(InkVM().canSplitInk(it)) showSplitInsteadOfBack()
                useInkEnhance = InkVM().canEnhanceInk(it)
            }
        }
    private var useInkEnhance: Boolean = false
    /**
     * Ink file path relative to the external files dir. Blank means there is no ink to re-render.
     */
    private var inkLocation: String = ""
    /**
     * Base name shared by the saved files. It is a new millisecond timestamp for a fresh capture,
     * or taken from the existing base image name when editing a page.
     */
    var existingFilesPrefix = ""
    private var imageSaveFormat = ImageFormat.JPEG

    /**
     * Enum constants are single shared objects, so isExpanded lives outside any one activity
     * instance. onCreate resets it for that reason. InkEnhance and EnhanceSlider share the enhance
     * button, and the toggle decides which of the two opens.
     */
    enum class MutuallyExclusiveMenu(val viewId: Int, val btnId:Int, var isExpanded:Boolean = false){

        DrawingBoard(R.id.drawingBoardLayout,R.id.drawButton),
        EnhanceSlider(R.id.enhanceSliderLayout,R.id.enhanceButton),
        InkEnhance(R.id.inkEnhanceLayout,R.id.enhanceButton);

        fun view(context: ImageEditorActivity) : View{
            return context.findViewById(this.viewId)
        }

        fun button(context: ImageEditorActivity) : Button{
            return context.findViewById(this.btnId)
        }
    }

    enum class ImageFormat(val extension : String, val compressFormat: Bitmap.CompressFormat) {
        JPEG("jpg", Bitmap.CompressFormat.JPEG),
        PNG("png", Bitmap.CompressFormat.PNG);

        companion object {
            /**
             * Matching is exact and case-sensitive: "png" gives PNG, while anything else,
             * including "PNG" or "jpeg", falls back to JPEG.
             */
            fun get(extension: String) : ImageFormat {
                return when(extension) {
                    PNG.extension -> PNG
                    else -> JPEG
                }
            }
        }
    }

    private val inkDisposable: Disposable
    private val refreshInk: PublishSubject<LineWidthSettings>

    init {
        val subject = PublishSubject.create<LineWidthSettings>()
        // doOnEach runs for every event at once, so the mm label and the default button follow
        // each slider move. A completion or error event carries a null value, hence the safe call.
        // This block reads maxWidthFormatString and lwDefault, so setupInkModifiers must set both
        // before the first onNext.
        inkDisposable = subject.doOnEach {
            findViewById<TextView>(R.id.max_mm_display).text= maxWidthFormatString.format(it.value?.mmMaxWidth)

            val setAsDefaultBtn = findViewById<Button>(R.id.setAsDefaultBtn)
            setAsDefaultBtn.isEnabled= it.value!=lwDefault
        }.throttleLast(500, TimeUnit.MILLISECONDS).subscribe {
            if (inkLocation.isNotBlank()) {
                val inkpath = File(applicationContext.getExternalFilesDir(null), inkLocation).absolutePath
                val ink = InkLoader().load(inkpath)
                PictureGenerator().modify(ink, lw)
            }
        }
        refreshInk = subject
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_editor)
        window.statusBarColor = Color.BLACK

        // Only the first match is read: if the intent carries both a document id and a page id,
        // the page id is ignored.
        when {
            this.intent.hasExtra(ExtraKeyStrings.DOCUMENT_ID) -> {
                this.toEditDocId = intent.extras!!.getString(ExtraKeyStrings.DOCUMENT_ID)
            }
            this.intent.hasExtra(ExtraKeyStrings.PAGE_ID) -> {
                this.toEditPageId = intent.extras!!.getString(ExtraKeyStrings.PAGE_ID)
            }
        }

        val displayMetrics = DisplayMetrics()
        this.windowManager.defaultDisplay.getMetrics(displayMetrics)

        setupDrawingBoard()

        // A stored page's base image path is relative and is resolved against the external files
        // dir. A fresh capture passes a ready path in IMAGE_PATH.
        val path: String? = if (this.toEditPageId == null)
            intent.getStringExtra(ExtraKeyStrings.IMAGE_PATH)
        else
            File(getExternalFilesDir(null), KDIDocumentVM().getPage(this.toEditPageId!!)!!.baseImagePath).absolutePath

        // The UI stays locked until onPostExecute in LoadPageImage unlocks it. saveArgs and the
        // enhance code need originalBitmap, which exists only after that load.
        LoadPageImage()
                .beforeExecute {
                    this.lockUiDuringBackground()
                }
                .execute(path)

        if (this.intent.hasExtra(ExtraKeyStrings.INK_PATH))
            // A page that already contains ink overrides this value with its own ink path in
            // LoadPageImage.onPostExecute.
            this.inkLocation = this.intent.getStringExtra(ExtraKeyStrings.INK_PATH)!!

        findViewById<LinearLayout>(R.id.enhanceSliderLayout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.drawingBoardLayout).visibility = View.GONE
        // Clears expanded state left on the shared enum constants by an earlier instance.
        // Otherwise the first toggle could treat a hidden menu as open.
        MutuallyExclusiveMenu.InkEnhance.isExpanded=false
        MutuallyExclusiveMenu.EnhanceSlider.isExpanded=false
        MutuallyExclusiveMenu.DrawingBoard.isExpanded=false

        setupAnimations()
        setupOnClickListeners()
        setupEnhanceSeekBar()

    }

    /**
     * Line width used when re-rendering and saving ink. setupInkModifiers replaces it with the
     * width read from the ink file, and the width slider changes it afterwards.
     */
    private var lw: LineWidthSettings = LineWidthSettings(1.0, false, false)

    override fun onDestroy() {
        // Stops the throttled ink re-render so no pending event runs after the activity is gone.
        inkDisposable.dispose()
        // Swaps each adapter's click listener for an empty one, so the adapters stop holding
        // listeners that point at this activity's views.
        drawingToolAdapter.setOnItemClickListener(object: DrawingToolAdapter.OnToolClicked {
            override fun onItemClicked(position: Int, v: View) {

            }
        })
        drawingColorAdapter.setOnItemClickListener(object: DrawingColorAdapter.OnColorClicked {
            override fun onItemClicked(position: Int, v: View) {

            }
        })
        drawingThicknessAdapter.setOnItemClickListener(object: DrawingThicknessAdapter.OnThicknessClicked {
            override fun onItemClicked(position: Int, v: View) {

            }
        })
        super.onDestroy()

    }

    private fun showSplitInsteadOfBack() {
        val btn = findViewById<Button>(R.id.back_or_split)
        btn.setText(R.string.split_ink)
        val icon = resources.getDrawable(R.drawable.ic_split_ink, this.theme)
        // compoundDrawables is ordered left, top, right, bottom, so index 1 is the current top
        // icon. setCompoundDrawables draws only with bounds already set, so the new icon borrows
        // the old icon's bounds.
        icon.bounds = findViewById<Button>(R.id.back_or_split).compoundDrawables[1].bounds
        findViewById<Button>(R.id.back_or_split).setCompoundDrawables(null, icon, null, null)
    }


    private fun setupDrawingBoard(){

        drawingToolAdapter.setOnItemClickListener(object: DrawingToolAdapter.OnToolClicked {
            override fun onItemClicked(position: Int, v: View) {
                // Position in the three-column tool grid: 0 pencil, 1 highlighter, 2 eraser. Any
                // other position changes nothing but still refreshes the grid.
                when(position) {
                    0 -> {
                        drawingInkView.setCurrentMode(DrawingInkView.MODE.PENCIL)
                        drawingToolAdapter.currentTool = DrawingToolAdapter.TOOL.PENCIL
                        drawingColorAdapter.eraseMode(false)
                        drawingInkView.setCurrentColor(drawingColorAdapter.currentColor)
                    }
                    1 -> {
                        drawingInkView.setCurrentMode(DrawingInkView.MODE.HIGHLIGHTER)
                        drawingToolAdapter.currentTool = DrawingToolAdapter.TOOL.HIGHLIGHTER
                        drawingColorAdapter.eraseMode(false)
                        drawingInkView.setCurrentColor(drawingColorAdapter.currentColor)
                    }
                    2 -> {
                        drawingInkView.setCurrentMode(DrawingInkView.MODE.ERASER)
                        drawingToolAdapter.currentTool = DrawingToolAdapter.TOOL.ERASER
                        drawingColorAdapter.eraseMode(true)
                        // The eraser paints with a white color resource, and the color adapter is
                        // put in erase mode. Switching back to pencil or highlighter restores the
                        // adapter's current color.
                        drawingInkView.setCurrentColor(android.R.color.white)
                    }
                }

                drawingToolAdapter.notifyDataSetChanged()

            }
        })

        val toolLayoutManager= GridLayoutManager(this, 3)
        toolRecyclerView.adapter = drawingToolAdapter
        toolRecyclerView.layoutManager = toolLayoutManager

        drawingToolAdapter.notifyDataSetChanged()

        drawingColorAdapter.setOnItemClickListener(object: DrawingColorAdapter.OnColorClicked {
            override fun onItemClicked(position: Int, v: View) {
                drawingColorAdapter.setNewCurrentColor(position)
                drawingInkView.setCurrentColor(drawingColorAdapter.currentColor)


            }
        })

        val colorLayoutManager = GridLayoutManager(this, 4)
        colorRecyclerView.adapter = drawingColorAdapter
        colorRecyclerView.layoutManager=colorLayoutManager
        drawingColorAdapter.notifyDataSetChanged()



        drawingThicknessAdapter.setOnItemClickListener(object: DrawingThicknessAdapter.OnThicknessClicked {
            override fun onItemClicked(position: Int, v: View) {

                drawingThicknessAdapter.setNewCurrentThickness(position)
                // The grid position itself is passed as the stroke width, so the order of items in
                // the thickness adapter sets the widths.
                drawingInkView.setStrokeWidth(position)

            }
        })

        val thicknessLayoutManager = GridLayoutManager(this, 4)
        thicknessRecyclerView.adapter=drawingThicknessAdapter
        thicknessRecyclerView.layoutManager=thicknessLayoutManager
        drawingThicknessAdapter.notifyDataSetChanged()

    }

    private fun setupEnhanceSeekBar() {
        findViewById<VerticalSeekBar>(R.id.enhanceSeekBar).setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    }

                    // The enhancement runs only when the thumb is released, not while dragging.
                    // Progress is offset by 5, so progress 5 gives level 0, 8 gives 3 and 0 gives
                    // -5. The same offset is used again whenever the level is saved or restored.
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                        val enhanceVal = seekBar!!.progress - 5
                        enhanceIfNeeded(enhanceVal)
                    }
                }
        )
    }

    private fun setupAnimations() {
        mSlideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out)
        mSlideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in)
    }

    override fun onBackPressed() {
        // With unsaved ink, the dialog decides whether back is carried out. Cancel keeps the user
        // in the editor.
        unsavedDataPrompt {
            super.onBackPressed()
        }
    }

    private fun setupOnClickListeners() {
        // useInkEnhance is set from the page id, so a page whose ink can be enhanced opens the
        // line-width menu instead of the enhance slider.
        findViewById<Button>(R.id.enhanceButton).setOnClickListener {
            if(useInkEnhance) toggle(MutuallyExclusiveMenu.InkEnhance)
            else toggle(MutuallyExclusiveMenu.EnhanceSlider)
        }

        findViewById<Button>(R.id.drawButton).setOnClickListener {
            toggle(MutuallyExclusiveMenu.DrawingBoard)
        }

        findViewById<Button>(R.id.undoButton).setOnClickListener {
            drawingInkView.undoDrawing()
        }

        findViewById<Button>(R.id.undoButton).setOnLongClickListener {
            // A long press removes all strokes at once, while a short press undoes one.
            drawingInkView.clear() //undo all ink
            return@setOnLongClickListener true
        }

        findViewById<Button>(R.id.back_or_split).setOnClickListener {
            val pageId = this.toEditPageId
            // Without a page whose ink can be split, the button acts as plain back and finishes at
            // once, with no unsaved-data prompt.
            if (pageId == null || !InkVM().canSplitInk(pageId)) {
                finish()
                return@setOnClickListener
            }

            // The ink is cleared after the user saves or discards, and this activity stays under
            // InkSplitActivity in the back stack.
            unsavedDataPrompt {
                drawingInkView.clear()
                val intent = Intent(this, InkSplitActivity::class.java)
                intent.putExtra(ExtraKeyStrings.PAGE_ID, this.toEditPageId)
                startActivity(intent)
            }

        }

        findViewById<FloatingActionButton>(R.id.saveButton).setOnClickListener {
            SaveImagesToFile()
                    .beforeExecute {
                        lockUiDuringBackground()
                    }
                    .onComplete { result ->
                        if (this.toEditPageId != null) {
                            val page = KDIDocumentVM().getPage(this.toEditPageId!!)!!
                            val realm = Realm.getDefaultInstance()
                            realm.beginTransaction()
                            page.baseImagePath = result.basePath
                            page.drawingImagePath = result.drawingPath
                            page.combinedImagePath = result.combinedPath
                            page.enhanceLevel = findViewById<VerticalSeekBar>(R.id.enhanceSeekBar).progress - 5
                            page.dateModified = Date()

                            if (page.annotationsAreLegacy)
                                // A page saved from here keeps its drawing as a separate layer, so
                                // it is no longer flagged as legacy. Its next load then uses the
                                // base image instead of the combined one.
                                page.realmAnnotationsAreLegacy = false

                            // A blank ink path means nothing was written for ink. Otherwise a new
                            // KDIInkData is first copied into Realm inside the transaction if the
                            // page has none, and then it takes the new path.
                            if (result.inkPath.isNotBlank()) {
                                if (!page.containsInk)
                                    page.inkData = realm.copyToRealm(KDIInkData())
                                page.inkData.inkFilePath = result.inkPath
                            }

                            realm.commitTransaction()
                            realm.close()


                            finish()
                        } else if (this.toEditDocId != null) {
                            val page = KDIPage().apply {
                                baseImagePath = result.basePath
                                drawingImagePath = result.drawingPath
                                combinedImagePath = result.combinedPath
                                enhanceLevel = findViewById<VerticalSeekBar>(R.id.enhanceSeekBar).progress - 5
                                dateCreated = Date()
                                dateModified = Date()
                                inkData = KDIInkData()
                                if (containsInk)
                                    inkData.inkFilePath = result.inkPath
                            }

                            KDIDocumentVM().addPageToDocument(this.toEditDocId!!, page)

                            val returnToPointA = Intent(applicationContext, ArchiveActivity::class.java).apply {
                                putExtra(ExtraKeyStrings.DOCUMENT_ID, this@ImageEditorActivity.toEditDocId!!)
                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                            }

                            startActivity(returnToPointA)

                            finish()
                        } else {
                            val intent = Intent(this, SaveCaptureActivity::class.java)
                            intent.putExtra(ExtraKeyStrings.BASE_IMAGE, result.basePath)
                            intent.putExtra(ExtraKeyStrings.DRAWING_IMAGE, result.drawingPath)
                            intent.putExtra(ExtraKeyStrings.COMBINED_IMAGE, result.combinedPath)
                            intent.putExtra(ExtraKeyStrings.INK_PATH, result.inkPath)
                            intent.putExtra(ExtraKeyStrings.ENHANCE_LEVEL, findViewById<VerticalSeekBar>(R.id.enhanceSeekBar).progress - 5)
                            startActivity(intent)
                        }

                        // Runs after every branch, including those that have already called
                        // finish, so the touch lock never outlives the save.
                        this.unlockUiAfterBackground()
                    }
                    .execute(saveArgs())
        }

        // The cover view is only shown while a menu is open, and tapping it closes whichever menu
        // that is.
        findViewById<View>(R.id.coverView).setOnClickListener {
            close(MutuallyExclusiveMenu.DrawingBoard)
            close(MutuallyExclusiveMenu.EnhanceSlider)
            close(MutuallyExclusiveMenu.InkEnhance)
        }
    }

    /**
     * Loads the image named by its path argument in the background. On the main thread it then
     * shows the image, picks the file prefix and save format, and restores the stored enhancement,
     * drawing layer and ink state of an edited page.
     */
    private inner class LoadPageImage : TaskForResult<String, Bitmap>() {
        override fun doInBackground(param: String): Bitmap {
            var imagePath = param
            if (this@ImageEditorActivity.toEditPageId != null) {
                val page = KDIDocumentVM().getPage(this@ImageEditorActivity.toEditPageId!!)
                // Legacy pages have their annotations baked into the combined image, so that image
                // is loaded instead of the base. This keeps earlier drawings visible.
                if (page != null && page.annotationsAreLegacy)
                    imagePath = File(applicationContext.getExternalFilesDir(null), page.combinedImagePath).absolutePath
            }

            val options = BitmapFactory.Options()
            options.inPreferredConfig = Bitmap.Config.ARGB_8888
            // ARGB_8888 keeps full colour and alpha. The same bitmap becomes originalBitmap, the
            // source for every later enhancement.
            originalBitmap = BitmapFactory.decodeFile(imagePath, options)

            return originalBitmap
        }

        override fun onPostExecute(result: Bitmap) {
            drawingInkView.setImageBitmap(result)
            enhancedBitmap = result
            unlockUiAfterBackground()

            if (this@ImageEditorActivity.toEditPageId == null)
                existingFilesPrefix = Date().time.toString()
            else {
                val page = KDIDocumentVM().getPage(this@ImageEditorActivity.toEditPageId!!)!!
                drawingInkView.kdiPage = page
                if (page.containsInk) {
                    inkLocation = page.inkData.inkFilePath
                    isOnlyInk = page.inkData.isOnlyInk()
                    setupInkModifiers()
                }

                val base = File(page.baseImagePath)
                // Example: a base image named "scan_base.png" gives the prefix "scan" and PNG
                // format, so a re-save writes the same file names in the same format.
                existingFilesPrefix = base.nameWithoutExtension.removeSuffix("_base")
                imageSaveFormat = ImageFormat.get(base.extension)

                val options = BitmapFactory.Options()
                options.inPreferredConfig = Bitmap.Config.ARGB_8888
                val intialDrawingBit = BitmapFactory.decodeFile(File(applicationContext.getExternalFilesDir(null), page.drawingImagePath).absolutePath, options)

                // For legacy pages, the loaded combined image is treated as the unenhanced
                // original: the level is reset to 0 (progress 5) and no separate drawing layer is
                // restored.
                if (page.annotationsAreLegacy) {
                    originalBitmap = result
                    enhanceIfNeeded(0)
                    findViewById<VerticalSeekBar>(R.id.enhanceSeekBar).progress = 5
                }
                else {
                    enhanceIfNeeded(page.enhanceLevel)
                    findViewById<VerticalSeekBar>(R.id.enhanceSeekBar).progress = (page.enhanceLevel + 5)
                    // decodeFile may return an immutable bitmap, so a mutable ARGB_8888 copy is
                    // passed to the view for further drawing.
                    drawingInkView.setMOldBitmap(intialDrawingBit.copy(Bitmap.Config.ARGB_8888, true))
                }
            }
        }
    }

    /**
     * The drawing layer is rendered at originalBitmap's size so it lines up pixel for pixel with
     * the saved base image. This throws if the image has not finished loading, because
     * originalBitmap is lateinit.
     */
    fun saveArgs(): SaveArgs {
        return SaveArgs(
                this,
                this.imageSaveFormat,
                this.originalBitmap,
                this.enhancedBitmap,
                drawingInkView.generateBitmap(originalBitmap.width, originalBitmap.height),
                drawingInkView.getInk(),
                this.inkLocation,
                this.existingFilesPrefix,
                this.lw,
                this.isOnlyInk
        )
    }

    fun unsavedDataPrompt(todo: () -> Unit) {
        if(!this.isDirty())
            todo()
        else {
            AlertDialog.Builder(this)
                    .setTitle(getString(R.string.unsaved_edits))
                    .setMessage(getString(R.string.unsaved_edits_warning))
                    .setPositiveButton(
                            R.string.save,
                            DialogInterface.OnClickListener { dialog, which ->
                                SaveImagesToFile()
                                        .beforeExecute {
                                            this.lockUiDuringBackground()
                                        }
                                        .onComplete {
                                            this.unlockUiAfterBackground()
                                            todo()
                                        }
                                        .execute(this.saveArgs())
                            })
                    .setNegativeButton(
                            getString(R.string.discard),
                            DialogInterface.OnClickListener { dialog, which ->
                                drawingInkView.clear()
                                todo()
                            })
                    .setNeutralButton(R.string.cancel, DialogInterface.OnClickListener { dialog, which -> })
                    .show()
        }
    }

    private fun isDirty() : Boolean{
        // Only the ink in DrawingInkView counts as unsaved. A changed enhance level or line width
        // alone does not trigger the prompt.
        return drawingInkView.getInk().isDirty
    }

    private fun toggle(which: MutuallyExclusiveMenu) {
        // Read before closing, because close clears isExpanded. Example: with DrawingBoard open,
        // tapping draw closes it and leaves every menu shut, while tapping enhance closes it and
        // opens the enhance menu.
        val wasOpen = which.isExpanded

        for(item in MutuallyExclusiveMenu.values()) close(item)
        if (!wasOpen) switchMenu(which, true)
    }

    private fun close(which:MutuallyExclusiveMenu){
        // Closing a menu that is already closed does nothing, so the cover view is not faded out
        // twice.
        if(!which.isExpanded) return
        switchMenu(which, false)
    }


    private fun switchMenu (which:MutuallyExclusiveMenu, isOpen:Boolean) {
        // While a menu is open, drawing is disabled and the cover view fades in above the image.
        // The active button gets the primary color as its background and goes back to transparent
        // on close.
        which.isExpanded = isOpen

        val view=which.view(this)
        val animator=if (isOpen) mSlideIn else mSlideOut
        val vis = if(isOpen) View.VISIBLE else View.GONE
        val draw=if (isOpen)
        {   drawingInkView.setEnableDrawing(false)
            val coverView = findViewById<View>(R.id.coverView)
            viewVisibleAnimator(coverView)
            resources.getDrawable( R.color.colorPrimary, null) }
        else
        {   resources.getDrawable( android.R.color.transparent, null) }

        // When opening, the view is made visible before the slide-in starts so the animation can
        // be seen. When closing, GONE is set right after starting the slide-out.
        if(isOpen) {
            view.visibility= vis
            which.button(this).background=draw
            view.startAnimation(animator)
        }
        else {
            view.startAnimation(animator)
            which.button(this).background=draw
            view.visibility = vis

            viewGoneAnimator(findViewById(R.id.coverView))
            drawingInkView.setEnableDrawing(true)
        }
    }

    private fun viewGoneAnimator (view:View){
        // Visibility changes only when the 300 ms fade ends, so the fade-out is seen first. The
        // view then stops taking touches.
        view.animate()
                .alpha(0.0f)
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        view.visibility = View.GONE
                    }
                })
    }

    private fun viewVisibleAnimator (view:View){
        // The view becomes VISIBLE as the fade starts, so the 0 to 1 alpha ramp is seen.
        view.animate()
                .alpha(1.0f)
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) {
                        view.visibility = View.VISIBLE
                    }
                })
    }

    private fun enhanceIfNeeded(enhanceLevel: Int) {
        // Disposes any enhancement still running, so a slower earlier result cannot replace a
        // newer one on screen.
        if (enhanceTask != null && !enhanceTask!!.isDisposed) {
            enhanceTask?.dispose()
        }

        // Always enhances from originalBitmap, so the level is absolute. Going from 3 to 1 gives
        // level 1 of the original, not level 1 applied on top of level 3.
        enhanceTask = EnhanceVM()
                .enhance(enhanceLevel, originalBitmap)
                .subscribe { result ->
                    onEnhanceComplete(result)
                }
    }

    fun lockUiDuringBackground() {
        findViewById<ProgressBar>(R.id.imageEditorProgressBar).visibility = View.VISIBLE
        // FLAG_NOT_TOUCHABLE blocks all touches on the window until unlockUiAfterBackground clears
        // it. Each lock needs a matching unlock.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    fun unlockUiAfterBackground() {
        findViewById<ProgressBar>(R.id.imageEditorProgressBar).visibility = View.GONE
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    private fun onEnhanceComplete(result: Bitmap) {
        enhancedBitmap = result
        drawingInkView.setImageBitmap(result)
    }


    /**
     * Both fields are set in setupInkModifiers before its first refreshInk.onNext. The doOnEach
     * step in the init block reads them on every event.
     */
    private lateinit var maxWidthFormatString: String
    private lateinit var lwDefault: LineWidthSettings

    /**
     * Called only for pages that contain ink. It reads the ink file on an IO thread, then on the
     * main thread sets lw from the file, wires the width slider and the set-as-default button, and
     * pushes lw so the label and button update.
     */
    private fun setupInkModifiers() {
        maxWidthFormatString = getString(R.string.mm_disp_str)
        lwDefault = LineWidthPrefs(this).lineWidthDefault
        InkLoader().let {  loader ->
            var inkPath=File(applicationContext.getExternalFilesDir(null), this.inkLocation).absolutePath
            loader.loadAsync(inkPath).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                lw = it.lineWidth()
                refreshInk.onNext(lw)

                // PenLineWidthScalar converts between millimetres and slider progress both ways.
                // The listener is attached only after this initial progress is set, so loading
                // does not push an extra width change.
                findViewById<SeekBar>(R.id.maxWidthSelector).progress = PenLineWidthScalar.progressFromMM(lw.mmMaxWidth)
                findViewById<SeekBar>(R.id.maxWidthSelector).max = 100
                findViewById<SeekBar>(R.id.maxWidthSelector).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        // copy replaces only the first field, the mm max width. Each push updates
                        // the label at once, and the ink is re-rendered at most every 500 ms.
                        lw = lw.copy(PenLineWidthScalar.mmFromProgressBar(progress))
                        refreshInk.onNext(lw)
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                })

                findViewById<Button>(R.id.setAsDefaultBtn).setOnClickListener {
                    LineWidthPrefs(this).let { prefs ->
                        prefs.setLineWidthDefault(lw)
                        // Updating lwDefault here means the button stays disabled until the width
                        // again differs from the saved default.
                        lwDefault = lw
                        findViewById<Button>(R.id.setAsDefaultBtn).isEnabled = false
                    }
                }
            }, {
                // An ink file that can't be read leaves the line width controls unset.
            })
        }
    }
}
