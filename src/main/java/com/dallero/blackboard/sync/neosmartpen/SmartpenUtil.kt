/*
 * Maps each DotType's integer value to its constant; on duplicate values the later constant wins.
 */
package com.dallero.blackboard.sync.neosmartpen

import kr.neolab.sdk.ink.structure.DotType

fun dotTypeKeysEnumMap(): Map<Int, DotType> = DotType.values().map { it.value to it }.toMap()
