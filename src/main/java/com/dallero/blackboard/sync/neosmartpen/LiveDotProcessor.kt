/*
 * Builds strokes from live pen dots, caches each finished stroke in the database and passes it to
 * the recorder. The cached rows are dropped once the recorder reports the page finished or the pen
 * moves to another page. Rows still in the cache are replayed into the recorder on a single
 * background thread by savePreviousLiveData. Every dot is re-emitted on onDotData after it has
 * been handled.
 */
package com.dallero.blackboard.sync.neosmartpen

import android.util.Log
import com.dallero.blackboard.sync.db.StrokeCache
import com.dallero.blackboard.sync.inking.Trace
import com.dallero.blackboard.sync.inking.TraceEncoder
import com.dallero.blackboard.sync.inking.XyftTraceDecoder
import com.dallero.blackboard.sync.util.TAG
import com.squareup.sqldelight.db.SqlDriver
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.Executors
import kr.neolab.sdk.ink.structure.Dot
import kr.neolab.sdk.ink.structure.DotType
import kr.neolab.sdk.ink.structure.Stroke
import sqldelight.LiveStroke

class LiveDotProcessor(driver: SqlDriver, val recorder: StrokeRecorder) {
    companion object {
        /**
         * The same zero offset is used when encoding and decoding, so cached coordinates come back
         * unchanged.
         */
        private const val DB_OFFSET: Float = 0f
    }

    var crasher = 0

    /**
     * Set on PEN_ACTION_DOWN. A move or up dot that arrives before any down dot throws, because
     * this property is not yet initialized.
     */
    private lateinit var _stroke: Stroke

    /**
     * Start time of the first stroke cached since the last clear. It is null when nothing is
     * cached for the current page.
     */
    private var startOfDoc: Long? = null

    val onDotData = PublishSubject.create<Dot>()

    private val db = StrokeCache(driver)

    /**
     * Placeholder ids of -1 until the first stroke's page replaces them.
     */
    private var paperInfo: ISmartPaperInfo = ComparablePaperInfo(-1, -1, -1, -1)

    /**
     * Start time of the most recently cached stroke, used as the upper end of the range that
     * clearDocument removes.
     */
    private var endOfDoc: Long = -1

    /**
     * A single thread, so replays run off the caller's thread and never overlap.
     */
    private val executor = Executors.newSingleThreadExecutor()
    fun bufferDot(dot: Dot) {
        val type = dotTypeKeysEnumMap()[dot.dotType]!!
        Log.v(TAG(this), "(${dot.x}, ${dot.y})")
        when (type) {
            DotType.PEN_ACTION_DOWN -> {
                _stroke = Stroke(dot.sectionId, dot.ownerId, dot.noteId, dot.pageId)
                _stroke.add(dot)
                _stroke.timeStampStart = dot.timestamp
                // This clear runs before the new stroke is cached, so only the previous page's
                // rows are removed.
                if (!_stroke.isSamePageAs(paperInfo)) {
                    paperInfo= _stroke.paperInfo()
                    recorder.onPageChange(_stroke.paperInfo())
                    clearDocument()
                }
            }
            DotType.PEN_ACTION_MOVE -> _stroke.add(dot)
            DotType.PEN_ACTION_UP -> {
                _stroke.add(dot)
                _stroke.timeStampEnd = dot.timestamp
                // The stroke is cached before the recorder sees it. saveStroke moves endOfDoc to
                // this stroke, so a true result clears a range that ends at it.
                saveStroke(_stroke)
                if (recorder.addStroke(_stroke, _stroke.timeStampStart))
                    clearDocument()
            }
        }
        onDotData.onNext(dot)
    }


    private fun saveStroke(stroke: Stroke) {
        if (startOfDoc == null) startOfDoc = stroke.timeStampStart
        endOfDoc = stroke.timeStampStart

        val trace = stroke.toTrace(DB_OFFSET, DB_OFFSET)
        val data = TraceEncoder().encode(trace)

        stroke.run { LiveStroke.Impl(timeStampStart, data, sectionId.toLong(), ownerId.toLong(), noteId.toLong(), pageId.toLong()) }
            .let { db.liveQueries.bufferStroke(it) }
    }

    private fun clearDocument() {
        // Resetting startOfDoc makes the next cached stroke open a new range. endOfDoc is
        // overwritten by that stroke before it is read again.
        startOfDoc?.let {
            db.liveQueries.removeDoc(it, endOfDoc)
            startOfDoc = null
        }
    }

    /**
     * Saves the page being written and drops its cached strokes, so they are not saved again.
     */
    fun saveCurrentPage() {
        recorder.saveAndNextPage()
        clearDocument()
    }

    fun hasUnsavedLiveData() = db.liveQueries.strokesRemaining().executeAsOne() > 0

    fun savePreviousLiveData() {
        executor.execute(this::processInBackground)
    }

    private fun processInBackground() {
        // Kept local so that replaying does not disturb the live page tracked in the field.
        var paperInfo: ISmartPaperInfo = ComparablePaperInfo(-1, -1, -1, -1)
        do {
            val query = db.liveQueries.strokesInTimeOrder()
            var done = false
            var lastTime = -1L
            // On the first pass, the first row's page replaces the placeholder, which calls
            // onPageChange and ends the pass with nothing added. Later passes feed that page's
            // rows until the recorder returns true or another page appears.
            query.executeAsList().forEach { stroke ->
                if (!done) {
                    val page = stroke.paperInfo()
                    if (!paperInfo.isSamePageAs(page)) {
                        paperInfo = page
                        recorder.onPageChange(page)
                        done = true
                    } else {
                        lastTime = stroke.timestamp
                        done = recorder.addStroke(Trace(XyftTraceDecoder().decode(stroke.data)).toStroke(page, DB_OFFSET, DB_OFFSET), stroke.timestamp)
                    }
                }
            }
            // Every row of one page was fed without a page change or a true result, so the page is
            // saved here.
            if (!done) recorder.saveAndNextPage()
            db.liveQueries.removeBefore(lastTime)
        } while (hasUnsavedLiveData())
    }
}
