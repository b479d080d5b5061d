@file:JvmName("StrokeCacheImplKt")

package com.dallero.blackboard.sync.db.sync

import com.dallero.blackboard.sync.db.StrokeCache
import com.squareup.sqldelight.db.SqlDriver
import kotlin.reflect.KClass

/**
 * JvmSynthetic hides this getter from Java; Kotlin callers reach it through StrokeCache.Schema.
 */
@get:JvmSynthetic
public val KClass<StrokeCache>.schema: SqlDriver.Schema
  get() = StrokeCacheImpl.Schema

public fun KClass<StrokeCache>.newInstance(driver: SqlDriver): StrokeCache = StrokeCacheImpl(driver)
