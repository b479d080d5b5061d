/*
 * Sets up cache files aged on either side of 48 hours and three documents, two of which are erased
 * at different ages, then runs SplashScreenVM.cleanCacheBackground. It waits for the background
 * work to show its effects, then checks what is left.
 */
package com.dallero.blackboard.data

import com.dallero.blackboard.viewmodel.SplashScreenVM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The start-up clean-up of the cache and of documents erased more than 7 days ago. */
@RunWith(RobolectricTestRunner::class)
class StartupCleanupTest : DataFixture() {

    @Test
    fun oldCacheFilesAndLongErasedDocumentsAreDeleted() {
        val hour = 3_600_000L
        val now = System.currentTimeMillis()
        // 49 hours old must be deleted and 47 hours kept, so the age cutoff lies between the two.
        val stale = File(app.cacheDir, "stale.pdf").apply { writeText("x"); setLastModified(now - 49 * hour) }
        val fresh = File(app.cacheDir, "fresh.jpg").apply { writeText("x"); setLastModified(now - 47 * hour) }
        erasedFolder()
        val old = doc("Erased long ago", daysAgo = 8, pages = 2)
        val recent = doc("Erased lately", daysAgo = 6)
        val kept = doc("Inbox, old", daysAgo = 30)
        val oldImages = old.pages.map { File(files, it.baseImagePath) }
        // Both go to the erased folder. Only the one created 8 days ago must go, together with its
        // two page images; the 6-day-old one stays.
        vm.deleteDocuments(listOf(old, recent))

        SplashScreenVM().cleanCacheBackground(app)
        waitFor("erased documents removed") { vm.getDocument(old.id) == null && !stale.exists() }

        assertTrue(fresh.exists())
        assertTrue(oldImages.none { it.exists() })
        assertEquals(listOf(recent.id), erasedFolder().documents.map { it.id })
        assertNotNull(vm.getDocument(kept.id))
        assertFalse(vm.getAllDocs().any { it.title == "Erased long ago" })
    }
}
