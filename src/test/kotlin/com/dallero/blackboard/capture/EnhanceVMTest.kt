/*
 * Runs EnhanceVM.enhance on two made-up bitmaps under Robolectric's native graphics and checks the
 * pixels that come back. On a dull gray page, positive levels must widen the spread of red values,
 * more so at higher levels. On a dark board with light lines, a negative level must give gray
 * paper with dark writing. Each call subscribes, runs the main looper until a bitmap arrives, then
 * disposes the subscription.
 */
package com.dallero.blackboard.capture

import android.graphics.Bitmap
import android.graphics.Color
import com.dallero.blackboard.viewmodel.EnhanceVM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.math.sqrt

/** The enhance levels of EnhanceVM over native-lib. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EnhanceVMTest {

    /** A dull photo: a gray 110..140 gradient with a few slightly darker strokes. */
    private fun dullPage(): Bitmap {
        val w = 160
        val h = 160
        val pixels = IntArray(w * h) { i ->
            val x = i % w
            val y = i / w
            // Red runs from 110 at x=0 to 110+159*30/160=139 at x=159, and rows whose y%40 is in
            // 18..21 (19, 59, 99, 139 among them) are 20 darker. So at (80, 19) red is
            // 110+15-20=105, and at (80, 30) it is 125.
            val v = 110 + x * 30 / w - (if (y % 40 in 18..21) 20 else 0)
            Color.rgb(v, v, v + 5)
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    /** A blackboard: dark background, light chalk lines. */
    private fun board(): Bitmap {
        val w = 160
        val h = 160
        val pixels = IntArray(w * h) { i -> if ((i / w) % 40 in 18..21) Color.rgb(210, 210, 200) else Color.rgb(40, 50, 45) }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun enhance(level: Int, bitmap: Bitmap): Bitmap {
        var result: Bitmap? = null
        val subscription = EnhanceVM().enhance(level, bitmap).subscribe { r -> result = r }
        // The result arrives asynchronously, so the main looper has to run until the subscriber
        // has stored a bitmap; idleUntil fails the test after 20 seconds.
        idleUntil("level $level") { result != null }
        subscription.dispose()
        return result!!
    }

    private fun lightness(bitmap: Bitmap, x: Int, y: Int) = Color.red(bitmap.getPixel(x, y))

    private fun spread(bitmap: Bitmap): Double {
        val values = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
            .map { Color.red(it).toDouble() }
        val mean = values.average()
        // Population standard deviation of the red channel over every pixel; the dull page's reds
        // lie within 90..139, so its spread is small and any added contrast raises it.
        return sqrt(values.sumOf { (it - mean) * (it - mean) } / values.size)
    }

    @Test
    fun positiveLevelsAddContrastTheHigherTheMore() {
        val page = dullPage()
        // Level 0 must hand back the very same bitmap object, not a copy.
        assertSame(page, enhance(0, page))
        val one = enhance(1, page)
        val five = enhance(5, page)
        assertEquals(page.width, five.width)
        assertEquals(page.height, five.height)
        assertTrue("level 1 ${spread(one)} > original ${spread(page)}", spread(one) > spread(page) + 1)
        assertTrue("level 5 ${spread(five)} > level 1 ${spread(one)}", spread(five) > spread(one) + 1)
        // the strokes stay darker than the paper beside them
        assertTrue(lightness(five, 80, 19) < lightness(five, 80, 30))
    }

    @Test
    fun negativeLevelsInvertTheBoardToGrayPaper() {
        val result = enhance(-3, board())
        // In board(), row 5 is background and row 19 is a chalk line, since 19%40 falls in 18..21
        // and 5%40 does not.
        val paper = result.getPixel(80, 5)
        val chalk = result.getPixel(80, 19)
        assertEquals(Color.red(paper), Color.green(paper))
        assertEquals(Color.red(paper), Color.blue(paper))
        assertTrue("background ${Color.red(paper)} is light", Color.red(paper) > 150)
        assertTrue("writing ${Color.red(chalk)} is dark", Color.red(chalk) < 100)
    }
}
