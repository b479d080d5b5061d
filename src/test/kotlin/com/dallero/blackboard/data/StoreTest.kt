package com.dallero.blackboard.data

import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIFolder
import com.dallero.blackboard.model.KDIPage
import com.dallero.blackboard.utilities.KDIMigration
import com.dallero.blackboard.viewmodel.DocQuery
import com.dallero.blackboard.viewmodel.KDIDocumentVM
import com.dallero.blackboard.viewmodel.KDIFolderVM
import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.Realm
import io.realm.RealmConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Date

/** J40 (KDIMigration on an older store) and the store file kept across a reopen. */
@RunWith(RobolectricTestRunner::class)
class StoreTest : DataFixture() {

    private fun config(dir: File, version: Long) = RealmConfiguration.Builder().directory(dir).schemaVersion(version)

    /** A store as schema version 2 left it: no ink data, no sorted-doc link, full paths, "Erased". */
    private fun writeVersion2Store(dir: File) {
        DynamicRealm.getInstance(config(dir, 2).build()).apply {
            beginTransaction()
            val s = FieldAttribute.REQUIRED
            val page = schema.create("KDIPage").addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                .addField("baseImagePath", String::class.java, s).addField("drawingImagePath", String::class.java, s)
                .addField("combinedImagePath", String::class.java, s).addField("associatedDocumentId", String::class.java, s)
            val doc = schema.create("KDIDocument").addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                .addField("title", String::class.java, s).addField("associatedFolderId", String::class.java, s)
                .addField("flag", Int::class.java).addField("dateCreated", Date::class.java, s).addRealmListField("pages", page)
            schema.create("KDISortedDocument").addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                .addField("date", Date::class.java, s).addRealmListField("documents", doc)
            schema.create("KDIFolder").addField("id", String::class.java, FieldAttribute.PRIMARY_KEY)
                .addField("name", String::class.java, s).addRealmListField("documents", doc)
            schema.create("KDIRenderSettings").addField("width", Int::class.java)

            val p = createObject("KDIPage", "p1").apply {
                setString("baseImagePath", "/sdcard/old/base.png"); setString("drawingImagePath", "/sdcard/old/draw.png")
                setString("combinedImagePath", "/sdcard/old/all.png"); setString("associatedDocumentId", "d1")
            }
            val d = createObject("KDIDocument", "d1").apply {
                setString("title", "Old notes"); setInt("flag", -1); setDate("dateCreated", Date()); getList("pages").add(p)
            }
            createObject("KDISortedDocument", "s1").apply { setDate("date", Date()); getList("documents").add(d) }
            createObject("KDIFolder", "f1").setString("name", KDIFolderVM.OLD_ERASE_FOLDER_NAME)
            commitTransaction()
            close()
        }
    }

    @Test
    fun olderStoreIsUpgradedByKDIMigration() {
        val dir = File(app.filesDir, "old-store").apply { mkdirs() }
        writeVersion2Store(dir)
        Realm.setDefaultConfiguration(config(dir, 9).migration(KDIMigration()).build())

        val doc = KDIDocumentVM().getDocument("d1")!!
        assertEquals("Old notes", doc.title)
        val page = doc.pages.single()
        assertEquals(listOf("base.png", "draw.png", "all.png"), listOf(page.baseImagePath, page.drawingImagePath, page.combinedImagePath))
        assertTrue(page.annotationsAreLegacy)
        assertFalse(page.containsInk)
        assertSame(doc, doc.sortedDoc!!.documents.single())
        assertEquals("f1", KDIFolderVM().findFolderId(KDIFolderVM.ERASE_FOLDER_NAME))
        assertNull(KDIFolderVM().findFolderId(KDIFolderVM.OLD_ERASE_FOLDER_NAME))
        assertEquals(listOf("Old notes"), DocQuery("").unsorted().map { it.title })
        assertEquals(9L, Realm.getDefaultInstance().version)
    }
}
