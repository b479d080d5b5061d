package com.dallero.blackboard.pen

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.services.PenService
import com.dallero.blackboard.sync.inking.InkLoader
import com.dallero.blackboard.utilities.KDISharedPrefs
import com.dallero.blackboard.viewmodel.KDIDocumentVM
import kr.neolab.sdk.pen.PenCtrl
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File

/** What the pen tests share: a phone ready for the pen (location, Bluetooth, stored address) and the stand-in pen. */
object PenBench {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val pen: PenCtrl get() = PenCtrl.getInstance()

    fun readyPhone(pairedPen: Boolean = true) {
        pen.resetPen()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        KDISharedPrefs(app).penMacAddress = if (pairedPen) pen.penAddress else ""
    }

    fun idle(ms: Long = 0) {
        if (ms > 0) Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun connectIntent() = Intent(app, PenService::class.java).putExtra(PenService.PEN_COMMAND, PenService.CONNECT_PEN)

    /** Creates PenService, hands its binder to every bindService, and runs the connect command. */
    fun startPenService(command: Intent? = connectIntent()): ServiceController<PenService> {
        val controller = Robolectric.buildService(PenService::class.java, command).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PenService::class.java), controller.get().onBind(connectIntent()))
        if (command != null) controller.startCommand(0, 1)
        idle()
        return controller
    }

    /** A stroke of [n] dots from (x, y) going right and down. */
    fun line(x: Float, y: Float, n: Int = 4) = (0 until n).map { x + it to y + it * 0.5f }

    fun documents(): List<KDIDocument> = KDIDocumentVM().getAllDocs().sortedBy { it.getDateCreated() }

    fun waitForDocuments(count: Int): List<KDIDocument> {
        repeat(100) {
            // A document is created before its page is added: wait for both.
            if (documents().let { d -> d.size >= count && d.all { it.getPages().isNotEmpty() } }) return documents()
            idle(50)
        }
        return documents()
    }

    /** The page's ink file and its three PNGs exist; returns the traces in its ink file. */
    fun savedTraces(doc: KDIDocument): Int {
        val page = doc.getPages().single()
        val dir = app.getExternalFilesDir(null)
        listOf(page.baseImagePath, page.drawingImagePath, page.combinedImagePath).forEach {
            val png = File(dir, it).readBytes()
            assertNotNull(it, BitmapFactory.decodeByteArray(png, 0, png.size))
        }
        val ink = File(dir, page.realmInkData!!.getInkFilePath())
        assertTrue(ink.path, ink.isFile)
        return InkLoader().load(ink).traces().size
    }
}
