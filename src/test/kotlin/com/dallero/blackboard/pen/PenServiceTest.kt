/*
 * Robolectric tests that drive PenService and its recorder against PenBench's pen and check the
 * notifications, saved documents, live stroke cache and connection flags that result. setUp
 * readies the phone before each test. A test then starts the service or writes strokes, and calls
 * idle so queued work and replies run before it asserts. liveCache and notifications are read by
 * several tests, and a test that installs an Rx scheduler hook resets it before ending.
 */
package com.dallero.blackboard.pen

import android.app.NotificationManager
import android.content.Context
import com.dallero.blackboard.pen.PenBench.app
import com.dallero.blackboard.pen.PenBench.idle
import com.dallero.blackboard.pen.PenBench.line
import com.dallero.blackboard.pen.PenBench.pen
import com.dallero.blackboard.sync.db.StrokeCache
import com.dallero.blackboard.sync.inking.TraceEncoder
import com.dallero.blackboard.data.erasedFolder
import com.dallero.blackboard.sync.neosmartpen.PenConnectionService
import com.dallero.blackboard.sync.neosmartpen.StrokeRecorder
import com.dallero.blackboard.viewmodel.KDIFolderVM
import com.dallero.blackboard.sync.neosmartpen.toTrace
import com.squareup.sqldelight.android.AndroidSqliteDriver
import kr.neolab.sdk.ink.structure.Dot
import kr.neolab.sdk.ink.structure.DotType
import kr.neolab.sdk.ink.structure.Stroke
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import com.dallero.blackboard.services.PenAutoConnector
import com.dallero.blackboard.utilities.ExtraKeyStrings
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.concurrent.TimeUnit
import android.Manifest
import android.content.Intent
import com.dallero.blackboard.activities.ConnectSmartPenActivity
import com.dallero.blackboard.services.PenService
import com.dallero.blackboard.utilities.KDISharedPrefs
import kr.neolab.sdk.pen.PenCtrl
import sqldelight.LiveStroke

/** The pen service, live writing -> documents, offline notes, recovery of cached strokes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PenServiceTest {
    /**
     * Lazy, so the driver is opened only in tests that touch it, after setUp. It names the file
     * LiveCache.db, and the tests expect the service's live strokes to land in that same file,
     * both for seeding rows and for counting what remains.
     */
    private val liveCache by lazy { StrokeCache(AndroidSqliteDriver(StrokeCache.Schema, app, "LiveCache.db")) }
    /**
     * A getter, not a stored value, so each read takes the shadow of the current
     * NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * An expression body, so JUnit runs PenBench.readyPhone before every test and ignores its
     * result.
     */
    @Before
    fun setUp() = PenBench.readyPhone()

    @Test
    fun serviceConnectsToTheStoredPenKeepsAStatusNotificationAndWarnsOnLowBattery() {
        val service = PenBench.startPenService()
        assertTrue(pen.isAuthorized)
        assertTrue(PenConnectionService.isPenConnected)
        val status = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Connected", notifications.getNotification(656).extras.getCharSequence("android.text").toString())
        assertEquals("pen_service_id", status.channelId)

        // A status reply updates the battery in the status notification.
        (service.get().onBind(PenBench.connectIntent()) as PenConnectionService.PenBinder).getPenStatus()
        idle()
        assertEquals("Connected, battery 90%", notifications.getNotification(656).extras.getCharSequence("android.text").toString())

        // The single call below fails if the low-battery channel holds no notification or more
        // than one.
        pen.setBatteryLevel(7)
        idle()
        val warning = notifications.allNotifications.single { it.channelId == "pen_low_battery_id" }
        assertEquals("Pen battery at 7%, please charge it", warning.extras.getCharSequence("android.text").toString())

        // The notification's disconnect action: the pen drops the link and the service stops.
        service.withIntent(PenBench.connectIntent().putExtra(PenService.PEN_COMMAND, PenService.DISCONNECT_PEN)).startCommand(0, 2)
        idle()
        assertFalse(PenConnectionService.isPenConnected)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun livePagesBecomeDocumentsOnPageChangeSaveButtonAndDisconnect() {
        val service = PenBench.startPenService()
        // Page 333 gets strokes at 1_000 and 2_000. The first stroke on page 334 ends page 333, so
        // one document exists before the save button is tapped.
        pen.writeStroke(3, 27, 0, 333, line(10f, 10f), 1_000)
        pen.writeStroke(3, 27, 0, 333, line(20f, 30f), 2_000)
        // A second page: the first one is saved.
        pen.writeStroke(3, 27, 0, 334, line(15f, 40f), 3_000)
        pen.writeStroke(3, 27, 0, 334, line(25f, 50f), 4_000)
        pen.writeStroke(3, 27, 0, 334, line(35f, 60f), 5_000)
        // The paper's save button (letter pages: x 85.9..102, y 107.5..117.5), then one more stroke.
        pen.writeStroke(3, 27, 0, 334, listOf(90f to 110f, 91f to 111f), 6_000)
        pen.writeStroke(3, 27, 0, 334, line(40f, 70f), 7_000)
        idle()
        assertEquals(2, PenBench.documents().size)

        pen.disconnect()
        idle()
        val docs = PenBench.documents()
        // Expected result: [2, 3, 1] traces, dated 2_000 (page 333's last stroke), 6_000 (the
        // button tap) and 7_000 (the lone stroke).
        assertEquals(listOf(2, 3, 1), docs.map { PenBench.savedTraces(it) })
        assertEquals(listOf(2_000L, 6_000L, 7_000L), docs.map { it.getDateCreated().time })
        assertEquals(0L, liveCache.liveQueries.strokesRemaining().executeAsOne())

        // Reconnecting saves nothing twice.
        service.destroy()
        PenBench.startPenService()
        // The restarted service gets time to recover anything left in the cache, and the count
        // must still be 3.
        idle(300)
        assertEquals(3, PenBench.documents().size)
    }

    @Test
    fun paperSaveKeepsTheInkAndEraseFilesItUnderErased() {
        erasedFolder()
        // With a null command the test drives StrokeRecorder directly instead of through pen
        // events.
        val recorder = StrokeRecorder(PenBench.startPenService(command = null).get())
        fun write(t: Long) = recorder.addStroke(Stroke(3, 27, 0, 333).apply { line(10f, t / 100f).forEach { (x, y) ->
            add(Dot(x, y, 100, DotType.PEN_ACTION_MOVE.value, t, 3, 27, 0, 333, 0, 0, 0, 0, 0)) } }, t)
        // saveAndKeepModifying keeps the ink, so the erase that follows files two traces. After
        // eraseWithoutSaving the page is empty, so saveAndNextPage files only the third stroke.
        write(1_000); recorder.saveAndKeepModifying()
        write(2_000); recorder.eraseWithoutSaving()
        write(3_000); recorder.saveAndNextPage()
        val docs = PenBench.documents()
        assertEquals(listOf(1, 2, 1), docs.map { PenBench.savedTraces(it) })
        assertEquals(KDIFolderVM.erasedFolderId, docs[1].associatedFolderId)
    }

    @Test
    fun offlineNotesBecomeDocumentsOnConnect() {
        // No service runs yet, so these strokes become offline data. Pages 335 and 336 share note
        // 27 and count as one offline note.
        pen.writeStroke(3, 27, 0, 335, line(10f, 10f), 1_000)
        pen.writeStroke(3, 27, 0, 335, line(10f, 20f), 2_000)
        pen.writeStroke(3, 27, 0, 336, line(10f, 30f), 3_000)
        idle()
        assertEquals(1, pen.offlineNotes.size)

        PenBench.startPenService()
        // On connect each page becomes its own document: 2 traces for page 335 and 1 for page 336.
        // The pen's offline notes are then cleared.
        val docs = PenBench.waitForDocuments(2)
        assertEquals(listOf(2, 1), docs.map { PenBench.savedTraces(it) })
        assertTrue(pen.offlineNotes.isEmpty())
    }

    @Test
    fun strokesLeftInTheLiveCacheAreSavedOnTheNextConnect() {
        // A page cut short, as when the app was killed while the pen wrote.
        listOf(1_000L, 2_000L).forEach { t ->
            val stroke = Stroke(3, 27, 0, 333)
            // Each dot gets time t + i, so the dots of one stroke have distinct, rising
            // timestamps.
            line(10f, t / 100f).forEachIndexed { i, (x, y) ->
                stroke.add(Dot(x, y, 100, DotType.PEN_ACTION_MOVE.value, t + i, 3, 27, 0, 333, 0, 0, 0, 0, 0))
            }
            // Rows go straight into the cache with no service running, the state a killed app
            // would leave behind.
            liveCache.liveQueries.bufferStroke(LiveStroke.Impl(t, TraceEncoder().encode(stroke.toTrace(0f, 0f)), 3, 27, 0, 333))
        }

        PenBench.startPenService()
        val docs = PenBench.waitForDocuments(1)
        assertEquals(listOf(2), docs.map { PenBench.savedTraces(it) })
        // The processor empties the cache on its own thread after the save.
        repeat(100) { if (liveCache.liveQueries.strokesRemaining().executeAsOne() > 0L) idle(50) }
        assertEquals(0L, liveCache.liveQueries.strokesRemaining().executeAsOne())
    }

    @Test
    fun serviceGivesUpWhenThePhoneOrThePenIsNotReady() {
        // No location permission: the wizard is opened instead.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val unready = PenBench.startPenService()
        assertEquals(ConnectSmartPenActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(shadowOf(unready.get()).isStoppedBySelf)
        assertFalse(pen.isAuthorized)

        // A stored address no pen answers to: the connection fails and the service stops.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Permission is granted again, so the only failure left is the unanswered address.
        KDISharedPrefs(app).penMacAddress = "00:00:00:00:00:01"
        val failed = PenBench.startPenService()
        assertEquals("Could not connect to the pen", ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(failed.get()).isStoppedBySelf)
        assertFalse(PenConnectionService.isPenConnected)
    }

    @Test
    fun anotherAppTakingThePenIsReportedAndEndsTheConnection() {
        val service = PenBench.startPenService()
        // What the archive's pen button and the auto-connector follow.
        val lost = PenService.onPenDisconnected.test()
        // The package name in the extra is expected verbatim in the warning's big text.
        app.sendBroadcast(Intent(PenCtrl.ACTION_BT_DUPLICATE).putExtra(PenCtrl.EXTRA_PACKAGE_NAME, "com.other.notes"))
        idle()
        val warning = notifications.allNotifications.single { it.channelId == "pen_dup_conn_id" }
        assertEquals("com.other.notes is connected to your pen. Close it to use the pen here.",
            warning.extras.getCharSequence("android.bigText").toString())
        assertFalse(PenConnectionService.isPenConnected)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        lost.assertValueCount(1)
    }

    @Test
    fun autoConnectorStartsTheServiceAtOnceAndRetriesFiveMinutesAfterADisconnect() {
        val clock = TestScheduler()
        // Rx computation timers now move only with advanceTimeBy. The finally block restores the
        // real schedulers for later tests.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            // Construction alone starts the service. getBooleanExtra defaults to true here, so the
            // assert passes only if the extra is present and false.
            PenAutoConnector()
            val first = shadowOf(app).nextStartedService
            assertEquals(PenService.CONNECT_PEN, first.getIntExtra(PenService.PEN_COMMAND, -1))
            assertFalse(first.getBooleanExtra(ExtraKeyStrings.USER_INITIATED_CONNECTION, true))

            PenBench.startPenService()
            pen.disconnect()
            idle()
            // Clearing the earlier starts means the next started service can only come from the
            // retry.
            shadowOf(app).clearStartedServices()
            // At 299 seconds no retry has started. One more second reaches 300, five minutes, and
            // the service is started again.
            clock.advanceTimeBy(299, TimeUnit.SECONDS)
            assertEquals(null, shadowOf(app).peekNextStartedService())
            clock.advanceTimeBy(1, TimeUnit.SECONDS)
            assertEquals(PenService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        } finally {
            RxJavaPlugins.reset()
        }
    }
}
