@file:JvmName("RealmHelpersKt")

package com.dallero.blackboard.utilities

import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIPage

/**
 * Yields one id per item in input order, keeping duplicates.
 */
fun Collection<KDIPage>.toRealmPageIds(): Collection<String> = this.map { it.id }
fun Collection<KDIDocument>.toRealmDocIds(): Collection<String> = this.map { it.id }
