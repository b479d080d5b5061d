/*
 * Buffers strokes downloaded from a pen into a local StrokeCache table and later replays them,
 * oldest first, into a StrokeRecorder on a background thread. bufferStrokes encodes each stroke as
 * a trace and stores it with its start timestamp and paper ids. completeOfflineData schedules
 * processInBackground, which decodes the rows back into strokes, tells the recorder about page
 * changes and deletes the rows it has digested. The single-thread executor keeps replay passes
 * from overlapping when completeOfflineData is called more than once.
 */
package com.dallero.blackboard.sync.neosmartpen

import com.dallero.blackboard.sync.db.StrokeCache
import com.dallero.blackboard.sync.inking.ITrace
import com.dallero.blackboard.sync.inking.Trace
import com.dallero.blackboard.sync.inking.TraceEncoder
import com.dallero.blackboard.sync.inking.XyftTraceDecoder
import com.squareup.sqldelight.db.SqlDriver
import java.util.concurrent.Executors
import kr.neolab.sdk.ink.structure.Stroke
import sqldelight.OfflineStroke

class OfflineDotProcessor(driver: SqlDriver, val recorder: StrokeRecorder) {

    private val db = StrokeCache(driver)
    private val executor = Executors.newSingleThreadExecutor()
    fun bufferStrokes(strokes: Array<Stroke>) {
        for (stroke in strokes) {
            val trace: ITrace = stroke.toTrace(DB_OFFSET, DB_OFFSET)
            val data = TraceEncoder().encode(trace)
            val offlineStroke = OfflineStroke.Impl (
                stroke.timeStampStart,
                data,
                stroke.sectionId.toLong(),
                stroke.ownerId.toLong(),
                stroke.noteId.toLong(),
                stroke.pageId.toLong()
            )
            db.offlineQueries.bufferStroke(offlineStroke)
        }
    }

    fun hasUnsavedOfflineData() : Boolean {
        return db.offlineQueries.strokesRemaining().executeAsOne() > 0
    }

    fun completeOfflineData(){
        executor.execute { processInBackground() }
    }

    /**
     * Each pass reads rows in time order until it meets a page change or until the recorder's
     * addStroke returns true. A stroke on a new page is not consumed, so the next pass rereads it
     * with currentPage already updated. For example, with rows on pages P1, P1, P2, pass one only
     * announces P1, and pass two adds both P1 strokes and then announces P2.
     */
    private fun processInBackground() {
        var currentPage: ISmartPaperInfo = ComparablePaperInfo(-1, -1, -1, -1) // Start unique
        do {
            var done = false
            // This stays -1 when the pass added no stroke, for example when the first row was a
            // page change.
            var latestDigestedTimestamp: Long = -1
            val query = db.offlineQueries.strokesInTimeOrder()
            val cursor = query.execute()
            while (!done && cursor.next()) {
                val stroke = query.mapper(cursor)

                // First check if its the same page to avoid conversions
                val page = stroke.paperInfo()
                if (!(currentPage isSamePageAs page)) {
                    recorder.onPageChange(page)
                    currentPage = page
                    done = true
                } else {
                    val essentialStroke = Trace(XyftTraceDecoder().decode(stroke.data)).toStroke(
                        page,
                        DB_OFFSET,
                        DB_OFFSET
                    )
                    latestDigestedTimestamp = stroke.timestamp
                    done = recorder.addStroke(essentialStroke, stroke.timestamp)
                }
            }
            cursor.close()
            // This is reached only when the cursor ran out with no page change and no stop from
            // the recorder, so the current page gets saved.
            if (!done) {
                recorder.saveAndNextPage()
            }
            db.offlineQueries.removeBefore(latestDigestedTimestamp)
        } while (hasUnsavedOfflineData())

    }

    companion object {
        private const val DB_OFFSET = 0f
    }
}
