/*
 * Declares a SQLDelight database that exposes live and offline stroke queries. Schema and invoke
 * go through KClass extensions to the internal implementation, so callers build it from a
 * SqlDriver.
 */
package com.dallero.blackboard.sync.db

import com.dallero.blackboard.sync.db.sync.newInstance
import com.dallero.blackboard.sync.db.sync.schema
import com.squareup.sqldelight.Transacter
import com.squareup.sqldelight.db.SqlDriver
import sqldelight.LiveQueries
import sqldelight.OfflineQueries

public interface StrokeCache : Transacter {
  public val liveQueries: LiveQueries

  public val offlineQueries: OfflineQueries

  public companion object {
    public val Schema: SqlDriver.Schema
      get() = StrokeCache::class.schema

    public operator
        fun invoke(driver: SqlDriver): StrokeCache = StrokeCache::class.newInstance(driver)
  }
}
