/*
 * Implements the stroke cache on a SqlDriver. The live and offline query objects share this
 * transacter, and a version-1 schema creates two stroke tables with the same columns, each indexed
 * by timestamp.
 */
package com.dallero.blackboard.sync.db.sync

import com.dallero.blackboard.sync.db.StrokeCache
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlDriver
import kotlin.reflect.KClass

internal class StrokeCacheImpl(
  driver: SqlDriver
) : TransacterImpl(driver), StrokeCache {
  /**
   * Both query objects receive this instance as their transacter, so queries run through the same
   * database that owns the transactions.
   */
  override val liveQueries: LiveQueriesImpl = LiveQueriesImpl(this, driver)

  override val offlineQueries: OfflineQueriesImpl = OfflineQueriesImpl(this, driver)

  public object Schema : SqlDriver.Schema {
    override val version: Int
      get() = 1

    // Runs the four statements in order; each CREATE INDEX needs its table to exist already, which
    // is why the index statements come after both tables.
    override fun create(driver: SqlDriver): Unit {
      driver.execute(null, """
          |CREATE TABLE LiveStroke(
          |    timestamp INTEGER NOT NULL,
          |    data TEXT NOT NULL,
          |    section INTEGER NOT NULL,
          |    owner INTEGER NOT NULL,
          |    note INTEGER NOT NULL,
          |    page INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE OfflineStroke (
          |    timestamp INTEGER NOT NULL,
          |    data TEXT NOT NULL,
          |    section INTEGER NOT NULL,
          |    owner INTEGER NOT NULL,
          |    note INTEGER NOT NULL,
          |    page INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX liveStroke_by_time ON LiveStroke(timestamp)", 0)
      driver.execute(null, "CREATE INDEX offlineStrokes_by_time ON OfflineStroke(timestamp)", 0)
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Int,
      newVersion: Int
    ): Unit {
    }
  }
}

/**
 * Extensions on the interface's KClass let StrokeCache.Schema and StrokeCache(driver) reach this
 * internal class without naming it.
 */
@get:JvmSynthetic
public val KClass<StrokeCache>.schema: SqlDriver.Schema
  get() = StrokeCacheImpl.Schema

public fun KClass<StrokeCache>.newInstance(driver: SqlDriver): StrokeCache = StrokeCacheImpl(driver)
