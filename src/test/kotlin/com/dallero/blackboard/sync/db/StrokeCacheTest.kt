package com.dallero.blackboard.sync.db

import org.robolectric.RuntimeEnvironment
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.android.AndroidSqliteDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sqldelight.LiveStroke
import sqldelight.OfflineStroke

@RunWith(RobolectricTestRunner::class)
class StrokeCacheTest {
    private val db = StrokeCache(AndroidSqliteDriver(StrokeCache.Schema, RuntimeEnvironment.getApplication(), "LiveCache.db"))

    private fun live(t: Long) = LiveStroke.Impl(t, "data$t", 3, 27, 603, t / 10)

    @Test
    fun liveStrokesComeBackInTimeOrderAndAreRemovedByTime() {
        val q = db.liveQueries
        listOf(30L, 10L, 20L, 40L, 50L).forEach { q.bufferStroke(live(it)) }
        assertEquals(listOf(live(10), live(20), live(30), live(40), live(50)), q.strokesInTimeOrder().executeAsList())
        assertEquals(5L, q.strokesRemaining().executeAsOne())

        q.removeDoc(20, 30)
        assertEquals(listOf(10L, 40L, 50L), q.strokesInTimeOrder().executeAsList().map { it.timestamp })
        q.removeBefore(40)
        assertEquals(listOf(live(50)), q.strokesInTimeOrder().executeAsList())
        assertEquals(1L, q.strokesRemaining().executeAsOne())
    }

    @Test
    fun offlineTableIsSeparateAndListenersHearChanges() {
        var heard = 0
        val remaining = db.offlineQueries.strokesRemaining()
        remaining.addListener(object : Query.Listener { override fun queryResultsChanged() { heard++ } })
        db.offlineQueries.bufferStroke(OfflineStroke.Impl(5, "o", 0, 0, 0, 0))
        db.offlineQueries.bufferStroke(OfflineStroke.Impl(6, "p", 0, 0, 0, 0))
        db.offlineQueries.removeBefore(5)
        assertEquals(listOf("p"), db.offlineQueries.strokesInTimeOrder().executeAsList().map { it.data })
        assertEquals(0L, db.liveQueries.strokesRemaining().executeAsOne())
        assertTrue(heard >= 3)
    }
}
