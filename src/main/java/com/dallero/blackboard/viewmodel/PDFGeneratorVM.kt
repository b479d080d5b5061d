/*
 * Builds one PDF from one or more stored documents and writes it to a uniquely named file in the
 * app cache directory. createPDFFromDocument picks one of three drawing paths for each page:
 * ink-only pages sized to the ink itself, legacy pages drawn from a pre-combined image, and all
 * other pages drawn as an enhanced base image with ink laid over it. Every path adds its pages to
 * the shared pdf field. createPDFFromDocument writes and then closes that field, so an instance
 * produces one file.
 */
package com.dallero.blackboard.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument

import com.dallero.blackboard.model.KDIPage
import com.dallero.blackboard.sync.inking.IRenderInk
import com.dallero.blackboard.sync.inking.InkLoader
import com.dallero.blackboard.sync.rendering.PictureGenerator
import com.dallero.blackboard.sync.util.Dim
import com.dallero.blackboard.utilities.RealmHelpers
import com.dallero.blackboard.utilities.fitInto

import java.io.File
import java.io.FileOutputStream
import java.util.Calendar

/**
 * 48 hours is 172,800,000 ms; SplashScreenVM uses the same limit.
 */
const val cacheLifeTime: Long = 1000 * 60 * 60 * 48 //milliseconds seconds * minutes * hours

class PDFGeneratorVM {
    private val pdf = PdfDocument()
    /**
     * Both bitmap paths decode with these options, giving full 8-bit-per-channel colour with
     * alpha.
     */
    private val options = BitmapFactory.Options().apply {
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }

    fun createPDFFromDocument(context: Context, documentIDs: Collection<String>): File {
        val kdiDocuments =
            documentIDs.map {
                // A document missing from Realm triggers a refresh and one retry; the !! throws
                // NullPointerException if it is still absent.
                RealmHelpers.toRealmDoc(it) ?: run {
                    KDIDocumentVM().refreshRealm()
                    RealmHelpers.toRealmDoc(it)!!
                }
            }
        // Pages are added in the order of documentIDs, then in page order within each document.
        kdiDocuments.forEach { kd ->
            kd.pages.forEach { page ->
                when {
                    // The ink-only test comes first, so an ink-only page takes that path even when
                    // its annotations are legacy.
                    page.containsInk && page.inkData.isOnlyInk() -> drawScaleInk(context, page)
                    page.annotationsAreLegacy -> drawLegacy(context, page)
                    else -> drawImageWithAnnotes(context, page)
                }
            }
        }
        val cache = context.cacheDir
        // Runs before the name is chosen, so stale PDFs are removed first and free their names.
        cleanCache(cache)
        // The name comes from the first document; first() throws if documentIDs is empty. An empty
        // title becomes "untitled", and the listed characters become underscores, e.g. "A/B: C"
        // becomes "A_B_ C".
        val originalTitle = kdiDocuments.first().let {
            it.title.ifEmpty { "untitled" }.replace("[\\\\/:\"*?<>|]".toRegex(), "_")
        }.let {
            if (kdiDocuments.size > 1) "${it}_combined" else it
        }
        var tempFile = File("${cache.absolutePath}/$originalTitle.pdf")
        var copyNumber = 1
        // If "Notes.pdf" exists, "Notes (1).pdf" is tried next, then "Notes (2).pdf", and so on.
        while (tempFile.exists()) {
            tempFile = File("${cache.absolutePath}/$originalTitle ($copyNumber).pdf")
            copyNumber++
        }

        // false truncates rather than appends.
        val fileStream = FileOutputStream(tempFile.absoluteFile, false)
        pdf.writeTo(fileStream)
        fileStream.close()
        pdf.close()

        return tempFile
    }

    /**
     * Letter-size page: the base image is decoded, enhanced at the page's level and scaled into
     * the page, and any ink is drawn over the same area.
     */
    private fun drawImageWithAnnotes(context: Context, page: KDIPage) {
        val (paperSize, pageInfo) = letterPaper()
        val bmp = BitmapFactory.decodeFile(
            File(
                context.getExternalFilesDir(null),
                page.baseImagePath
            ).absolutePath, options
        )
        // blockingGet waits for the enhancement on the calling thread.
        val enhanced = EnhanceVM().enhance(page.enhanceLevel, bmp).blockingGet()
        val pdfPage = pdf.startPage(pageInfo)
        val bitmapSize = RectF(0f, 0f, enhanced.width.toFloat(), enhanced.height.toFloat())
        val drawSize = bitmapSize.fitInto(paperSize)
        val canvas = pdfPage.canvas

        val matrix = Matrix()
        // CENTER keeps the aspect ratio; if drawSize were 612×792, a 1224×1584 bitmap would be
        // scaled by 0.5.
        matrix.setRectToRect(bitmapSize, drawSize, Matrix.ScaleToFit.CENTER)
        // With this matrix set, drawing at 0,0 places the bitmap inside drawSize.
        canvas.setMatrix(matrix)
        pdfPage.canvas.drawBitmap(enhanced, 0f, 0f, Paint(Paint.DITHER_FLAG))
        if (page.containsInk) {
        val ink = InkLoader().load(
            File(
                context.getExternalFilesDir(null),
                page.inkData.inkFilePath
            ).absolutePath
        )
        // The ink uses drawSize as its area, so it lines up with the image rather than with the
        // whole page.
        drawInk(pdfPage, drawSize, page, ink)
        }
        pdf.finishPage(pdfPage)
    }

    /**
     * Legacy pages draw the combined image, which already holds the annotations, so no ink is
     * added.
     */
    private fun drawLegacy(context: Context, page: KDIPage) {
        val (paperSize, pageInfo) = letterPaper()
        val bmp = BitmapFactory.decodeFile(
            File(
                context.getExternalFilesDir(null),
                page.combinedImagePath
            ).absolutePath, options
        )
        val pdfPage = pdf.startPage(pageInfo)
        val bitmapSize = RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())
        val drawSize = bitmapSize.fitInto(paperSize)
        val canvas = pdfPage.canvas

        val matrix = Matrix()
        matrix.setRectToRect(bitmapSize, drawSize, Matrix.ScaleToFit.CENTER)
        canvas.setMatrix(matrix)
        pdfPage.canvas.drawBitmap(bmp, 0f, 0f, Paint(Paint.DITHER_FLAG))
        pdf.finishPage(pdfPage)
    }

    private fun drawScaleInk(context: Context, page: KDIPage) {
        val ink = InkLoader().load(
            File(
                context.getExternalFilesDir(null),
                page.inkData.inkFilePath
            ).absolutePath
        )
        // Page size comes from the ink's own dimensions rather than from letter paper.
        val drawSize = Dim.pageFromNCode(ink.ncWidth(), ink.ncHeight())
        val pageInfo = PdfDocument.PageInfo
            .Builder(
                drawSize.width().ceil(),
                drawSize.height().ceil(),
                1
            ).create()
        val pdfPage = pdf.startPage(pageInfo)
        drawInk(pdfPage, drawSize, page, ink)
        pdf.finishPage(pdfPage)
    }

    /**
     * Rounds up, e.g. 612.2 becomes 613, so the page is never smaller than the ink area.
     */
    private fun Float.ceil(): Int = Math.ceil(this.toDouble()).toInt()

    private fun drawInk(
        currentPage: PdfDocument.Page,
        contentArea: RectF,
        page: KDIPage,
        inkData: IRenderInk
    ) {
        // Renders the ink to a Picture, blocking the calling thread until it is ready.
        val ink = PictureGenerator().blockingGet(
            inkData,
            page.inkData.isOnlyInk(),
            inkData.lineWidth()
        )
        val nativeInkSpace = RectF(Rect(0, 0, ink.width, ink.height))
        val scaleMatrix = Matrix()
        // Scales the picture into contentArea, keeping its aspect ratio and centring it.
        scaleMatrix.setRectToRect(
            nativeInkSpace,
            nativeInkSpace.fitInto(contentArea),
            Matrix.ScaleToFit.CENTER
        )
        val oldMatrix = Matrix()
        oldMatrix.mapRect(RectF(currentPage.info.contentRect))
        currentPage.canvas.setMatrix(scaleMatrix)
        currentPage.canvas.drawPicture(ink)
        // oldMatrix is a new identity matrix that mapRect leaves unchanged, so the canvas goes
        // back to an unscaled state.
        currentPage.canvas.setMatrix(oldMatrix)
    }

    // US letter size in PDF points
    private fun letterPaper() =
        RectF(
            0f,
            0f,
            612f,
            792f
        ) to PdfDocument.PageInfo.Builder(612, 792, 1).create()

    private fun cleanCache(cacheDir: File) {
        if (cacheDir.isDirectory) {
            // Files modified before now minus 48 hours count as expired.
            val expire = Calendar.getInstance().timeInMillis - cacheLifeTime
            // Only .pdf files are deleted here.
            cacheDir.listFiles().filter { it.extension == "pdf" && it.lastModified() < expire }
                .forEach {
                    it.delete()
                }
        }
    }
}
