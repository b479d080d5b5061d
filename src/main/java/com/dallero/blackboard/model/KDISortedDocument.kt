/*
 * Realm object grouping KDIDocument records under one id, with an indexed formatted-date string
 * and a Date.
 */
package com.dallero.blackboard.model

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import java.util.Date

open class KDISortedDocument : RealmObject() {
    @PrimaryKey
    var id: String = ""
    @Index
    var formattedDate: String = ""
    var date: Date = Date()
    var documents: RealmList<KDIDocument> = RealmList()

    /**
     * These strings must match the property names exactly for field-name queries to work, so
     * renaming a property means updating them.
     */
    companion object {
        val ID_FIELD = "id"
        val FORMATTED_DATE_FIELD = "formattedDate"
        val DATE_FIELD = "date"
        val DOCUMENTS_FIELD = "documents"
    }

}
