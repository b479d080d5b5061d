/*
 * Saves one edit session into the app's external files directory under a shared name prefix. Ink
 * goes into a .ink file first; then the base image, the drawing as PNG and a composite of both are
 * written, and Picasso's cache for those files is cleared. Ink is handled first because with
 * isOnlyInk the rendered ink replaces the bitmaps the image steps use. The result carries file
 * names only.
 */
package com.dallero.blackboard.utilities

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import com.dallero.blackboard.sync.inking.InkLoader
import com.dallero.blackboard.sync.rendering.InkToBitmap
import com.dallero.blackboard.sync.rendering.PictureGenerator
import com.dallero.blackboard.sync.util.TaskForResult
import com.squareup.picasso.Picasso
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import kotlin.io.forEachLine

class SaveImagesToFile : TaskForResult<SaveArgs, SaveResult>() {
    override fun doInBackground(param: SaveArgs): SaveResult {
        // save ink to the external files directory
        val inkFile = File(param.context.getExternalFilesDir(null), param.filePreName + "_ink.ink")

        // copy the existing ink file to the external files directory
        val inkSource = File(param.context.getExternalFilesDir(null), param.inkPath.orEmpty())
        // Copies only when an ink path is given and it names another file than the target, so
        // re-saving under the same prefix skips the copy.
        if (param.inkPath.isNullOrEmpty() == false && inkFile.absolutePath != inkSource.absolutePath) {
            val sourceReader = FileReader(inkSource)
            inkFile.createNewFile()
            val inkFileWriter = FileWriter(inkFile)
            try {
                sourceReader.forEachLine {
                    // forEachLine drops line endings, so each line gets '\n' back and the copy
                    // always ends with one.
                    inkFileWriter.append(it).append('\n')
                }
            } catch (e: Exception) {
                // A failed read is only logged, and the partial copy stays in place.
                e.printStackTrace()
            } finally {
                inkFileWriter.close()
                sourceReader.close()
            }
        }

        var mergedBitmap = param.originalBitmap
        var mergedWorker = param.enhancedBitmap

        val inkLoader = InkLoader()
        // The file exists if it was just copied or was left by an earlier save with this prefix;
        // the new strokes are then added to its content.
        if (inkFile.exists()) {
            val inkData = inkLoader.edit(inkFile).also {
                it.append(param.drawingInk)
                it.modifyLineWidth(param.lineWidth)
            }
            if (inkData.isDirty) {
                inkLoader.save(inkFile, inkData)
                val renderInk = inkLoader.load(inkFile)
                val picture = PictureGenerator().blockingGet(renderInk)
                // With isOnlyInk and a rendered picture, the base and combined images both start
                // from the rendered ink bitmap.
                if (picture != null && param.isOnlyInk) {
                    mergedBitmap = InkToBitmap(renderInk, showPage = true)
                    Canvas(mergedBitmap).drawPicture(picture!!)
                    mergedWorker = mergedBitmap
                }
            }
        } else {
            param.drawingInk.modifyLineWidth(param.lineWidth)
            param.drawingInk.also { inkLoader.save(inkFile, it) }
        }

        // save the worker's original bitmap to the external files directory
        val baseImageFile =  File(param.context.getExternalFilesDir(null), param.filePreName + "_base." + param.saveFormat.extension)
        val baseOut = FileOutputStream(baseImageFile)
        mergedBitmap.compress(param.saveFormat.compressFormat, 100, baseOut)
        baseOut.close()

        // save the drawing to the external files directory
        val drawingImageFile =  File(param.context.getExternalFilesDir(null), param.filePreName + "_drawing.png")
        val drawingOut = FileOutputStream(drawingImageFile)
        param.drawingBitmap.compress(Bitmap.CompressFormat.PNG, 100, drawingOut)
        drawingOut.close()

        // combine the drawing with the worker and save the combination
        val combined = Bitmap.createBitmap(mergedWorker.width, mergedWorker.height, mergedWorker.config)
        val canvas = Canvas(combined)
        // dH keeps the drawing's aspect ratio at the worker's width: a 500x200 drawing on a
        // 1000-wide worker gives dH = 400.
        val dH = mergedWorker.width * (param.drawingBitmap.height.toDouble() / param.drawingBitmap.width.toDouble())
        val drawingResize = Bitmap.createScaledBitmap(param.drawingBitmap, mergedWorker.width, dH.toInt(), true)
        canvas.drawBitmap(mergedWorker, Matrix(), null)
        // The drawing sits a quarter of the leftover height down: on an 800-high worker, y = (800
        // - 400) / 4 = 100.
        canvas.drawBitmap(drawingResize, 0F, (mergedWorker.height.toFloat() - dH.toInt()) / 4, null)

        val externalImageFile =  File(param.context.getExternalFilesDir(null), param.filePreName + "_combined." + param.saveFormat.extension)
        val out = FileOutputStream(externalImageFile)
        combined.compress(param.saveFormat.compressFormat, 100, out)
        out.close()

        // reset the image that was edited
        Picasso.with(param.context).invalidate(baseImageFile)
        // reset the drawing that was edited
        Picasso.with(param.context).invalidate(drawingImageFile)
        // reset the combined file that was created
        Picasso.with(param.context).invalidate(externalImageFile)

        // Names are relative to the external files directory; inkPath is empty when no ink file
        // exists.
        return SaveResult(basePath = baseImageFile.name, drawingPath = drawingImageFile.name, combinedPath = externalImageFile.name, inkPath = if (inkFile.exists()) inkFile.name else "")
    }
}
