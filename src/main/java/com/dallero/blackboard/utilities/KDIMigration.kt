/*
 * Upgrades the Realm schema and data from any older version through version 9. Each block runs
 * when the stored version is below its threshold, and they run in ascending order. A database at
 * version 2 therefore gets every step, and each later step relies on the fields added or kept by
 * earlier ones. Some steps only change the schema, while others rewrite existing objects through
 * transform or queries.
 */
package com.dallero.blackboard.utilities

import android.util.Log
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIFolder
import com.dallero.blackboard.model.KDIInkData
import com.dallero.blackboard.model.KDIPage
import com.dallero.blackboard.model.KDISortedDocument
import com.dallero.blackboard.sync.util.TAG
import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmMigration
import java.io.File

class KDIMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema

        Log.v(TAG(this), "Realm Migration Started: $oldVersion -> $newVersion")
        // DynamicRealm exposes an editable schema
        if (oldVersion < 3) {
            // Adds the ink data class with two required string fields and links each page to one
            // ink data object.
            val inkDataSchema = schema.create(KDIInkData::class.java.simpleName)
                    .addField("inkFilePath", String::class.java, FieldAttribute.REQUIRED)
                    .addField("id", String::class.java, FieldAttribute.REQUIRED)

            val pageSchema = schema.get(KDIPage::class.java.simpleName)
            if (pageSchema != null) {
                pageSchema.addRealmObjectField("realmInkData", inkDataSchema)
            }
        }

        // Removes render settings: the field first, then the class it pointed to. The checks keep
        // the step from failing when either is already gone.
        if(oldVersion < 4) {
            val inkDataSchema = schema.get(KDIInkData::class.java.simpleName)
            if(inkDataSchema != null && inkDataSchema.hasField("realmRenderSettings")) {
                inkDataSchema.removeField("realmRenderSettings")
            }
            if(schema.contains("KDIRenderSettings")) {
                schema.remove("KDIRenderSettings")
            }
        }

        if(oldVersion < 5) {
            val inkDataSchema = schema.get(KDIInkData::class.java.simpleName)
            if(inkDataSchema != null && inkDataSchema.hasField("realmBlackboardType")) {
                inkDataSchema.removeField("realmBlackboardType")
            }
        }

        // Boolean::class.java maps to a primitive boolean, so the field is non-nullable. Every
        // existing ink record is explicitly set to false.
        if(oldVersion < 6) {
            val inkDataSchema = schema.get(KDIInkData::class.java.simpleName)
            if(inkDataSchema != null) {
                val res = inkDataSchema.addField("isOnlyInk", Boolean::class.java)
                if(res != null) {
                    res.transform {
                        it.setBoolean("isOnlyInk", false)
                    }
                }
            }
        }

        // Pages that exist before this version are marked as having legacy annotations. Pages
        // created later get the field's default value.
        if (oldVersion < 7) {
            val pageSchema = schema.get(KDIPage::class.java.simpleName)
            if(pageSchema != null) {
                val res = pageSchema.addField("realmAnnotationsAreLegacy", Boolean::class.java)
                if(res != null) {
                    res.transform {
                        it.setBoolean("realmAnnotationsAreLegacy", true)
                    }
                }
            }
        }

        if(oldVersion < 8) {
            // The !! throws and aborts the migration if the sorted document class is missing from
            // the schema.
            val sortedDocSchema = schema.get(KDISortedDocument::class.java.simpleName)!!
            val documentSchema = schema.get(KDIDocument::class.java.simpleName)
            if(documentSchema != null) {
                documentSchema.addRealmObjectField("sortedDoc", sortedDocSchema);
            }
            // Back-fills the new reverse link from each sorted document's documents list. A
            // document listed under several sorted documents ends up pointing to the last one
            // visited.
            val sortedDocs = realm.where(KDISortedDocument::class.java.simpleName).findAll()
            for(sortedDoc in sortedDocs) {
                val docList = sortedDoc.getList("documents")
                for(doc in docList) {
                    doc.set("sortedDoc", sortedDoc)
                }
            }
        }

        if(oldVersion < 9) {
            val pageSchema = schema.get(KDIPage::class.java.simpleName)
            if(pageSchema != null) {
                pageSchema.transform {
                    var basePath = it.getString("baseImagePath")
                    var drawingPath = it.getString("drawingImagePath")
                    var combinedPath = it.getString("combinedImagePath")

                    // Keeps only the last path segment, so stored values become relative names,
                    // for example "/data/app/files/a.png" becomes "a.png".
                    basePath = File(basePath).name
                    drawingPath = File(drawingPath).name
                    combinedPath = File(combinedPath).name

                    it.setString("baseImagePath", basePath)
                    it.setString("drawingImagePath", drawingPath)
                    it.setString("combinedImagePath", combinedPath)
                }
            }

            val inkDataSchema = schema.get(KDIInkData::class.java.simpleName)
            if(inkDataSchema != null) {
                inkDataSchema.transform {
                    var inkFilePath = it.getString("inkFilePath")
                    inkFilePath = File(inkFilePath).name
                    it.setString("inkFilePath", inkFilePath)
                }
            }

            // Renames the "Erased" folder to the new name only when no folder has the new name, so
            // the two names never both exist.
            val folderName = "###Erased"
            val oldFolderName = "Erased"
            var erasedFolder = realm.where(KDIFolder::class.java.simpleName).equalTo(KDIFolder.NAME_FIELD, folderName).findFirst()
            val oldErasedFolder = realm.where(KDIFolder::class.java.simpleName).equalTo(KDIFolder.NAME_FIELD, oldFolderName).findFirst()
            if(erasedFolder == null && oldErasedFolder != null) {
                oldErasedFolder.setString(KDIFolder.NAME_FIELD, folderName)
            }
        }

    }
}
