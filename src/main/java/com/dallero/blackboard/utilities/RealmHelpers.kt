/*
 * Converts model ids to KDIPage or KDIDocument objects, using a newly created KDIDocumentVM for
 * each lookup, and converts objects back to ids.
 */
package com.dallero.blackboard.utilities

import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIPage
import com.dallero.blackboard.viewmodel.KDIDocumentVM

object RealmHelpers {
	fun toRealmPage(id: String): KDIPage? {
		return KDIDocumentVM().getPage(id)
	}
	fun toRealmDoc(id: String): KDIDocument? {
		return KDIDocumentVM().getDocument(id)
	}
	/**
	 * Keeps the input's order and size, with nullable entries so each result lines up with its id.
	 */
	fun toRealmPages(ids: Collection<String>): List<KDIPage?> {
		return ids.map {
			KDIDocumentVM().getPage(it)
		}
	}
	fun toRealmDocs(ids: Collection<String>): List<KDIDocument?> = ids.map {
		KDIDocumentVM().getDocument(it)
	}
}

fun Collection<KDIPage>.toRealmPageIds(): Collection<String> = this.map { it.id }
fun Collection<KDIDocument>.toRealmDocIds(): Collection<String> = this.map { it.id }
