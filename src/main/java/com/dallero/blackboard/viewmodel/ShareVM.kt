/*
 * Turns documents or pages into files on an io thread, then, on the main thread, wraps them as
 * FileProvider content URIs in a send intent and starts a chooser. Each public method reads ids
 * from the Realm objects on the caller's thread and hands a file-making lambda to share.
 * imageOfPage either returns a page's stored combined image or renders the page's ink into a PNG.
 */
package com.dallero.blackboard.viewmodel

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.core.content.FileProvider
import com.dallero.blackboard.R
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIPage
import com.dallero.blackboard.sync.inking.InkLoader
import com.dallero.blackboard.sync.rendering.InkToPicture
import com.dallero.blackboard.utilities.KDISharedPrefs
import com.dallero.blackboard.utilities.RealmHelpers
import com.dallero.blackboard.utilities.toRealmDocIds
import com.dallero.blackboard.utilities.toRealmPageIds
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream

/**
 * Shares documents and pages through the file provider. Files are made off the main thread (only
 * ids cross threads); each source completes once the share chooser has been started.
 */
class ShareVM {

    companion object {
        const val AUTHORITY = "com.dallero.blackboard.com.dallero.blackboard.provider"
        private const val PDF = "application/pdf"
        private const val IMAGE = "image/*"
    }

    /** One PDF of all the documents. */
    fun sharePdf(context: Context, docs: List<KDIDocument>): Completable {
        val ids = docs.toRealmDocIds()
        return share(context, PDF) { listOf(PDFGeneratorVM().createPDFFromDocument(context, ids)) }
    }

    /** One PDF per document. */
    fun shareMultiPdf(context: Context, docs: List<KDIDocument>): Completable {
        val ids = docs.toRealmDocIds()
        // A PDFGeneratorVM call per id gives one PDF file per document, where sharePdf passes all
        // ids to a single call.
        return share(context, PDF) { ids.map { PDFGeneratorVM().createPDFFromDocument(context, listOf(it)) } }
    }

    /** One image per page. */
    fun shareMultiImage(context: Context, pages: List<KDIPage>): Completable {
        val ids = pages.toRealmPageIds()
        return share(context, IMAGE) { ids.map { imageOfPage(context, it) } }
    }

    fun shareImage(context: Context, page: KDIPage): Completable {
        val id = page.id
        return share(context, IMAGE) { listOf(imageOfPage(context, id)) }
    }

    /**
     * An exception while making the files or building the intent ends the Completable with that
     * error, and no chooser is started.
     */
    private fun share(context: Context, type: String, makeFiles: () -> List<File>): Completable =
            Single.fromCallable(makeFiles)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess { files ->
                        val uris = files.map { FileProvider.getUriForFile(context, AUTHORITY, it) }
                        // One file goes as ACTION_SEND with a single stream; any other count, an
                        // empty list included, goes as ACTION_SEND_MULTIPLE with a list.
                        val intent = if (uris.size == 1) {
                            Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
                        } else {
                            Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList<Uri>(uris))
                        }
                        intent.type = type
                        // The read grant lets the app picked in the chooser open the content URIs.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)))
                    }
                    .ignoreElement()

    /**
     * The page's combined image; a page of ink only is drawn at the ink export size (its longer
     * side) into a PNG in the cache.
     */
    private fun imageOfPage(context: Context, pageId: String): File {
        // A page that is not found is looked up again after a Realm refresh; if it is still
        // missing, the !! throws and the share fails.
        val page = RealmHelpers.toRealmPage(pageId) ?: run {
            KDIDocumentVM().refreshRealm()
            RealmHelpers.toRealmPage(pageId)!!
        }
        // Pages without ink, or whose ink is not their only content, share their combined image
        // file as it is.
        if (!(page.containsInk && page.inkData.isOnlyInk)) {
            return File(context.getExternalFilesDir(null), page.combinedImagePath)
        }
        val ink = InkLoader().load(File(context.getExternalFilesDir(null), page.inkData.inkFilePath))
        val picture = InkToPicture(ink, true, ink.lineWidth())
        // The longer side becomes inkExportDimen: with 2000 and a 1000 x 500 picture, the scale is
        // 2 and the bitmap is 2000 x 1000.
        val scale = KDISharedPrefs(context).inkExportDimen.toFloat() / Math.max(picture.width, picture.height)
        val bmp = Bitmap.createBitmap(Math.round(picture.width * scale), Math.round(picture.height * scale), Bitmap.Config.ARGB_8888)
        // The scaled canvas lets the picture draw in its own units and still fill the bitmap.
        Canvas(bmp).apply { scale(scale, scale) }.drawPicture(picture)
        val file = File(context.cacheDir, "${page.id}.png")
        // PNG is lossless, so the quality of 100 has no effect; the same page's next share
        // overwrites this cache file.
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
