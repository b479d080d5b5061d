package com.dallero.blackboard.data

import android.app.Application
import android.os.Looper
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIFlag
import com.dallero.blackboard.model.KDIFolder
import com.dallero.blackboard.model.KDIPage
import com.dallero.blackboard.viewmodel.KDIDocumentVM
import com.dallero.blackboard.viewmodel.KDIFolderVM
import io.realm.Realm
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Date

/**
 * The erased folder. KDIFolderVM.erasedFolderId is found once per process; each test has a new
 * store, so the folder is made again under that id when it is missing.
 */
fun erasedFolder(): KDIFolder {
    if (KDIFolderVM().erasedFolder() == null) Realm.getDefaultInstance().apply {
        beginTransaction()
        createObject(KDIFolder::class.java, KDIFolderVM.erasedFolderId).name = KDIFolderVM.ERASE_FOLDER_NAME
        commitTransaction()
    }
    return KDIFolderVM().erasedFolder()!!
}

/** Documents, pages and folders made through the app's view models, in the app's default store. */
open class DataFixture {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val files: File get() = app.getExternalFilesDir(null)!!
    protected val vm by lazy { KDIDocumentVM() }
    protected val folders by lazy { KDIFolderVM() }

    /** A document with [pages] pages, each with an image file in the app's external files. */
    protected fun doc(title: String, note: String = "", flag: KDIFlag? = null, folder: KDIFolder? = null,
                      daysAgo: Int = 0, pages: Int = 1): KDIDocument {
        val d = vm.createNewDocument(KDIDocument().apply {
            this.title = title; this.note = note; this.flag = flag?.ordinal ?: -1
            dateCreated = Date(System.currentTimeMillis() - daysAgo * 86_400_000L)
        }, null, folder)
        repeat(pages) { i ->
            val name = "$title-$i.png".replace(' ', '_')
            File(files, name).writeText("png")
            vm.addPageToDocument(d.id, KDIPage().apply { baseImagePath = name })
        }
        return vm.getDocument(d.id)!!
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idles the main looper until [cond] holds (background threads need real time), then once more:
     * the main thread takes in a background commit when its looper runs the store's notification.
     */
    protected fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (cond()) return idle()
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }
}
