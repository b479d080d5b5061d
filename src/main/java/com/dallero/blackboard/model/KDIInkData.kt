/*
 * Realm-persisted record that points to an ink file by path, with a random UUID id and an
 * isOnlyInk boolean. Unlike the document and folder classes, its id has no @PrimaryKey, so Realm
 * does not enforce uniqueness for it.
 */
package com.dallero.blackboard.model

import io.realm.RealmObject
import java.util.UUID

open class KDIInkData() : RealmObject() {

    // Properties

    @JvmField var id: String = UUID.randomUUID().toString()
    @JvmField var inkFilePath: String = ""
    @JvmField var isOnlyInk: Boolean = false

    // Accessors

    fun getId(): String {
        return id
    }

    fun setId(newId: String) {
        id = newId
    }

    fun getInkFilePath(): String {
        return inkFilePath
    }

    fun setInkFilePath(newInkFilePath: String) {
        inkFilePath = newInkFilePath
    }

    fun isOnlyInk(): Boolean {
        return isOnlyInk
    }

    fun setOnlyInk(isInk: Boolean) {
        isOnlyInk = isInk
    }
}
