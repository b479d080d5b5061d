package com.dallero.blackboard.editor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

val app get() = RuntimeEnvironment.getApplication()

fun filesDir(): File = app.getExternalFilesDir(null)!!

/** A grey gradient page with a dark band, written as a JPEG under the external files directory. */
fun pageImage(name: String, width: Int = 120, height: Int = 160): File {
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val paint = Paint()
    for (y in 0 until height) {
        val g = 90 + y * 100 / height
        paint.color = Color.rgb(g, g, g - 10)
        canvas.drawLine(0f, y.toFloat(), width.toFloat(), y.toFloat(), paint)
    }
    paint.color = Color.rgb(60, 60, 70)
    canvas.drawRect(10f, 20f, width - 10f, 30f, paint)
    return File(filesDir(), name).also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
}

fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

/** Idles the main looper (AsyncTasks and Rx io work run on real threads meanwhile) until [cond] holds. */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        idle()
        if (cond()) return
        assertTrue("timed out: $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** One finger stroke from (fx0, fy0) to (fx1, fy1), given as fractions of the view's size. */
fun View.stroke(fx0: Float, fy0: Float, fx1: Float, fy1: Float) {
    val t = SystemClock.uptimeMillis()
    fun ev(action: Int, i: Int) = MotionEvent.obtain(t, t + i * 10L, action,
            width * (fx0 + (fx1 - fx0) * i / 10f), height * (fy0 + (fy1 - fy0) * i / 10f), 0)
    dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 0))
    for (i in 1..10) dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, i))
    dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 10))
    idle()
}

fun decode(name: String): Bitmap = BitmapFactory.decodeFile(File(filesDir(), name).absolutePath)

/** Pixels of [bmp] close to [color] (alpha ignored). */
fun Bitmap.count(color: Int, tolerance: Int = 40): Int {
    var n = 0
    for (y in 0 until height) for (x in 0 until width) {
        val p = getPixel(x, y)
        if (Color.alpha(p) > 0 && Math.abs(Color.red(p) - Color.red(color)) < tolerance &&
                Math.abs(Color.green(p) - Color.green(color)) < tolerance &&
                Math.abs(Color.blue(p) - Color.blue(color)) < tolerance) n++
    }
    return n
}
