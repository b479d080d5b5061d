/*
 * Drives DrawingInkView with made-up finger strokes, both inside DrawingActivity and as a view
 * built in code. It inspects the view's drawing on screen as well as the bitmaps it generates.
 * Strokes are given as fractions of the view's size, so the checks hold for whatever size the
 * layout gives.
 */
package com.dallero.blackboard.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.dallero.blackboard.R
import com.dallero.blackboard.activities.DrawingActivity
import com.dallero.blackboard.views.DrawingInkView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawingActivityTest {

    @Test
    fun drawing_strokesAndUndo() {
        val a = Robolectric.buildActivity(DrawingActivity::class.java).setup().get()
        idle()
        val view = a.findViewById<DrawingInkView>(R.id.drawingTest)
        view.stroke(0.2f, 0.3f, 0.8f, 0.3f)
        view.stroke(0.2f, 0.6f, 0.8f, 0.6f)
        // Each call to stroke adds exactly one trace.
        assertEquals(2, view.getInk().traces().size)
        // The ink stays under the finger: the drawn screen is dark along the first stroke.
        val shown = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        for (fx in listOf(0.25f, 0.75f)) {
            val x = (view.width * fx).toInt()
            // A few rows on either side of the stroke's row are tried, because the drawn line may
            // not be centred on the rounded y.
            assertTrue((-3..3).any { Color.red(shown.getPixel(x, (view.height * 0.3f).toInt() + it)) < 100 })
        }
        val black = view.generateBitmap(300, 400).count(Color.BLACK)
        assertTrue(black > 50)

        a.findViewById<View>(R.id.undo).performClick()
        idle()
        assertEquals(1, view.getInk().traces().size)
        val left = view.generateBitmap(300, 400).count(Color.BLACK)
        // Undo removes only the last trace, so some black is left, but less than with both
        // strokes.
        assertTrue(left in 1 until black)
        a.findViewById<View>(R.id.undo).performClick()
        assertEquals(0, view.generateBitmap(300, 400).count(Color.BLACK))
    }

    @Test
    fun drawing_viewMadeInCode() {
        // Not inflated, so no cache bitmap: a finished stroke is drawn live.
        val view = DrawingInkView(app)
        // Without an explicit layout the view has no size, and every stroke fraction would map to
        // 0.
        view.setImageBitmap(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888))
        view.layout(0, 0, 300, 400)
        view.stroke(0.2f, 0.5f, 0.8f, 0.5f)
        val shown = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // The stroke runs along y=200 from x=60 to x=240, so (150, 200) lies on it and (150, 100)
        // is well away from it.
        assertTrue((-3..3).any { Color.red(shown.getPixel(150, 200 + it)) < 100 })
        assertTrue(Color.red(shown.getPixel(150, 100)) > 200)
    }
}
