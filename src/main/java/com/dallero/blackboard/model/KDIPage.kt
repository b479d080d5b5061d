/*
 * Realm-persisted page record holding image paths, an enhance level, an owning document id and
 * optional ink. Computed properties wrap the raw realm-prefixed fields, so callers check
 * containsInk before reading inkData.
 */
package com.dallero.blackboard.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.UUID

open class KDIPage : RealmObject() {
    @PrimaryKey
    var id: String = UUID.randomUUID().toString()
    var dateCreated: Date = Date()
    var dateModified: Date = Date()
    var baseImagePath: String = ""
    var drawingImagePath: String = ""
    var combinedImagePath: String = ""
    var enhanceLevel: Int = 0
    var associatedDocumentId: String = ""
    var realmAnnotationsAreLegacy: Boolean = false
    /**
     * Null means the page has no ink; containsInk tests exactly this, and the inkData getter
     * throws on it.
     */
    var realmInkData: KDIInkData? = null

    val annotationsAreLegacy: Boolean
        get() = realmAnnotationsAreLegacy

    val containsInk: Boolean
        get() = realmInkData != null

    // Throws when the page has no ink; callers are expected to check containsInk first.
    var inkData: KDIInkData
        get() = realmInkData ?: throw IllegalStateException("The page does not contain ink. Check `containsInk` before using.")
        set(value) { realmInkData = value }
}
