package com.dallero.blackboard.ink

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import com.dallero.blackboard.editor.waitFor
import com.dallero.blackboard.sync.inking.Brush
import com.dallero.blackboard.sync.inking.InkFile
import com.dallero.blackboard.sync.inking.InkLoader
import com.dallero.blackboard.sync.inking.MutableInkFile
import com.dallero.blackboard.sync.inking.Point
import com.dallero.blackboard.sync.inking.Trace
import com.dallero.blackboard.sync.rendering.CompoundPathFactory
import com.dallero.blackboard.sync.rendering.DemoInk
import com.dallero.blackboard.sync.rendering.InkToBitmap
import com.dallero.blackboard.sync.rendering.LineWidthSettings
import com.dallero.blackboard.sync.rendering.RenderSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileNotFoundException

/** InkML files, brushes, variable-width paths, ink to bitmap. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InkFilesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun trace(brush: Brush, vararg xy: Int) = Trace(
        xy.toList().chunked(2).mapIndexed { i, (x, y) -> Point(x, y, 100 + i * 10, 1_600_000_000_000L + i * 8) }, brush)

    private fun Bitmap.pixels() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }

    @Test
    fun inkMlRoundTripThroughMutableInkFile() {
        val lw = LineWidthSettings(0.8, true, false, p1 = 0.3 to 0.1)
        val pen = Brush(Color.BLACK, 0.5f, lw)
        val marker = Brush(0x80FF0000.toInt(), 2f)
        // Same color and size as the pen, but fixed width: a brush of its own.
        val plain = Brush(Color.BLACK, 0.5f)
        val ink = MutableInkFile(app.assets.open("note.ink"), 47, "2.0.6")
        assertFalse(ink.isDirty)
        ink.modifyContext(xMax = 30000, yMax = 40000)
        ink.modifyLineWidth(lw)
        // Steady steps (encoded as '*'), a turn back and a jump.
        val a = trace(pen, 100, 200, 150, 260, 200, 320, 250, 380, 240, 100, 5000, 5000)
        val b = trace(marker, 7, 8)
        val c = trace(plain, 9, 9)
        ink.addTrace(c)
        ink.addTrace(a)
        ink.addTrace(b)
        assertTrue(ink.isDirty)
        val file = File(app.filesDir, "round.ink")
        ink.save(file)
        assertFalse(ink.isDirty)

        val back = MutableInkFile(file)
        assertEquals(30000, back.ncWidth())
        assertEquals(40000, back.ncHeight())
        assertEquals(lw, back.lineWidth())
        assertEquals(listOf(c.points(), a.points(), b.points()), back.traces().map { it.points() })
        assertEquals(listOf(plain, pen, marker), back.traces().map { it.brush() })
        assertTrue(file.readText().contains("value=\"47\""))
        // Undo takes the newest stroke off; the saved file keeps it until the next save.
        assertEquals(b.points(), back.undo()!!.points())
        assertTrue(back.isDirty)
        assertEquals(3, InkFile.parse(file).traces().size)
    }

    @Test
    fun inkLoaderKeepsSavedInkEditableAndReportsFailures() {
        val loader = InkLoader()
        // Ink saved and then loaded can be edited and watched.
        val saved = File(app.filesDir, "saved.ink")
        val ink = MutableInkFile().apply { addTrace(trace(Brush(), 1, 2, 3, 4)) }
        loader.save(saved, ink)
        val shown = loader.load(saved)
        assertSame(ink, loader.edit(shown))
        assertSame(shown, loader.watch(shown).blockingFirst())
        // A file that can't be read or written fails the returned stream.
        val missing = File(app.filesDir, "missing.ink")
        val load = loader.loadAsync(missing).test()
        val edit = loader.editAsync(missing).test()
        val save = loader.saveAsync(File(missing, "x.ink"), ink).test()
        waitFor("the three failures") { load.errorCount() + edit.errorCount() + save.errorCount() == 3 }
        load.assertError(FileNotFoundException::class.java)
        edit.assertError(FileNotFoundException::class.java)
        save.assertError(FileNotFoundException::class.java)
    }

    @Test
    fun variableWidthStrokeIsDrawnUpToItsLastPoint() {
        val lw = LineWidthSettings(1.0, false, false)
        val five = trace(Brush(lineWidth = lw), 0, 0, 1000, 0, 2000, 0, 3000, 0, 9000, 0)
        val three = trace(Brush(lineWidth = lw), 0, 0, 1000, 0, 4000, 0)
        val ink = InkFile(10000, 5000, listOf(five, three), emptyMap(), lw)
        val factory = CompoundPathFactory(ink, RenderSettings(1000, 500), lw)
        // One segment between each two points, the last one ending at the last point (900 px).
        val segments = factory.drawCatmullRomTrace(five).segments
        assertEquals(4, segments.size)
        val end = RectF().also { segments.last().first.computeBounds(it, true) }
        assertEquals(900f, end.right, 0.5f)
        assertEquals(2, factory.drawCatmullRomTrace(three).segments.size)
    }

    @Test
    fun inkToBitmapDrawsTheStrokes() {
        // The demo ink (variable width) alone: only stroke pixels are painted.
        val (demo, bmp) = DemoInk().getDemoInk(app.assets)
        assertEquals(demo.pxDisplayWidth(), bmp.width)
        assertEquals(demo.pxDisplayHeight(), bmp.height)
        assertTrue(bmp.pixels().count { Color.alpha(it) > 128 } > 500)
        assertEquals(0, Color.alpha(bmp.getPixel(0, 0)))

        // A constant-width red stroke on the page: white page, red line where the stroke runs, up
        // to its last point.
        val red = trace(Brush(Color.RED, 1f), 1000, 2500, 9000, 2500)
        val page = InkToBitmap(InkFile(10000, 5000, listOf(red), emptyMap(), LineWidthSettings(1.0, false, false)), true)
        assertEquals(Color.WHITE, page.getPixel(2, 2))
        for (onLine in listOf(page.getPixel(page.width / 3, page.height / 2), page.getPixel(page.width * 88 / 100, page.height / 2)))
            assertTrue(Color.red(onLine) > 200 && Color.green(onLine) < 80)
    }
}
