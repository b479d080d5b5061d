/*
 * Runs the stroke-buffer SQL for two tables of the same shape through one SqlDriver:
 * LiveQueriesImpl works on LiveStroke with statement ids from 100, and OfflineQueriesImpl works on
 * OfflineStroke with ids from 200. Each write notifies the listener lists of both tables, so an
 * observer of either table's ordered strokes or remaining count re-runs its query after any insert
 * or delete in either table.
 */
package com.dallero.blackboard.sync.db.sync

import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList
import sqldelight.LiveQueries
import sqldelight.LiveStroke
import sqldelight.OfflineQueries
import sqldelight.OfflineStroke

/**
 * The statements that LiveStroke and OfflineStroke share; both tables have the same six columns.
 * [identifier] keeps the driver's cached statements of the two tables apart.
 */
internal abstract class StrokeQueriesImpl(
  private val database: StrokeCacheImpl,
  private val driver: SqlDriver,
  private val table: String,
  private val identifier: Int
) : TransacterImpl(driver) {
  /**
   * Queries of this table that can be told to re-run; notifyQueries hands this list over whenever
   * any stroke statement writes.
   */
  internal val strokesInTimeOrder: MutableList<Query<*>> = copyOnWriteList()

  internal val strokesRemaining: MutableList<Query<*>> = copyOnWriteList()

  /**
   * SELECT * is read by position, so the mapper takes columns 0 to 5 as timestamp, data, section,
   * owner, note, page; a NULL in any of them throws at the !!.
   */
  fun <T : Any> strokesInTimeOrder(
    mapper: (timestamp: Long, data: String, section: Long, owner: Long, note: Long, page: Long) -> T
  ): Query<T> = Query(identifier, strokesInTimeOrder, driver, "SELECT * FROM $table ORDER BY timestamp") { cursor ->
    mapper(cursor.getLong(0)!!, cursor.getString(1)!!, cursor.getLong(2)!!, cursor.getLong(3)!!,
        cursor.getLong(4)!!, cursor.getLong(5)!!)
  }

  /**
   * The statement id is identifier + 1 (101 or 201), which keeps the count's cached statement
   * apart from the ordered select.
   */
  fun strokesRemaining(): Query<Long> =
      Query(identifier + 1, strokesRemaining, driver, "SELECT count(*) FROM $table") { it.getLong(0)!! }

  protected fun insert(timestamp: Long, data: String, section: Long, owner: Long, note: Long, page: Long) {
    // The 6 is the number of bound parameters, which are filled 1-based below in column order.
    driver.execute(identifier + 2, """
        |INSERT INTO $table(timestamp, data, section, owner, note, page)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
      bindLong(1, timestamp)
      bindString(2, data)
      bindLong(3, section)
      bindLong(4, owner)
      bindLong(5, note)
      bindLong(6, page)
    }
    notifyQueries(identifier + 2)
  }

  fun removeBefore(timestamp: Long) {
    // The bound is inclusive: removeBefore(500) also deletes a stroke stamped exactly 500.
    driver.execute(identifier + 3, "DELETE FROM $table WHERE timestamp <= ?", 1) {
      bindLong(1, timestamp)
    }
    notifyQueries(identifier + 3)
  }

  /**
   * Whichever table changed, all four lists are passed, so observers of the other table re-run
   * their queries too.
   */
  protected fun notifyQueries(statement: Int) = notifyQueries(statement) {
    database.liveQueries.strokesInTimeOrder + database.liveQueries.strokesRemaining +
        database.offlineQueries.strokesInTimeOrder + database.offlineQueries.strokesRemaining
  }
}

internal class LiveQueriesImpl(
  database: StrokeCacheImpl,
  private val driver: SqlDriver
) : StrokeQueriesImpl(database, driver, "LiveStroke", 100), LiveQueries {
  override fun strokesInTimeOrder(): Query<LiveStroke> = strokesInTimeOrder(LiveStroke::Impl)

  override fun bufferStroke(stroke: LiveStroke) =
      insert(stroke.timestamp, stroke.data, stroke.section, stroke.owner, stroke.note, stroke.page)

  override fun removeDoc(timestamp: Long, timestamp_: Long) {
    // BETWEEN is inclusive at both ends: removeDoc(10, 20) deletes strokes stamped 10 and 20; when
    // the first bound is above the second, nothing matches.
    driver.execute(110, "DELETE FROM LiveStroke WHERE timestamp BETWEEN ? AND ?", 2) {
      bindLong(1, timestamp)
      bindLong(2, timestamp_)
    }
    notifyQueries(110)
  }
}

internal class OfflineQueriesImpl(
  database: StrokeCacheImpl,
  driver: SqlDriver
) : StrokeQueriesImpl(database, driver, "OfflineStroke", 200), OfflineQueries {
  override fun strokesInTimeOrder(): Query<OfflineStroke> = strokesInTimeOrder(OfflineStroke::Impl)

  override fun bufferStroke(stroke: OfflineStroke) =
      insert(stroke.timestamp, stroke.data, stroke.section, stroke.owner, stroke.note, stroke.page)
}
