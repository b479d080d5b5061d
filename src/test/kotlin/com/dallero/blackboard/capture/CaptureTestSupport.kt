package com.dallero.blackboard.capture

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** A light page (corners [PAGE] in a 300x400 picture, clockwise from top-left) photographed on a dark table. */
val PAGE = listOf(60 to 50, 250 to 70, 240 to 350, 40 to 330)

fun pageBitmap(width: Int = 300, height: Int = 400): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.rgb(35, 30, 30))
    val path = Path()
    val corners = PAGE.map { it.first * width / 300f to it.second * height / 400f }
    path.moveTo(corners[0].first, corners[0].second)
    corners.drop(1).forEach { path.lineTo(it.first, it.second) }
    path.close()
    Canvas(bitmap).drawPath(path, Paint().apply { color = Color.rgb(235, 235, 225); style = Paint.Style.FILL })
    return bitmap
}

fun writeJpeg(bitmap: Bitmap, file: File): File {
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    return file
}

/** Runs the main looper until [done] holds (background work such as AsyncTasks runs meanwhile). */
fun idleUntil(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(5)
    }
}
