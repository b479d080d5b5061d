/*
 * Merges and splits handwritten-ink notes whose documents hold a single page. It rewrites the ink
 * files on external storage and regenerates each page's PNG images. Merging appends every page's
 * ink to the first page's ink file and joins all notes onto the first document. Splitting cuts one
 * page's traces at an index into two ink files and creates a new document for the tail. Both paths
 * save ink through InkLoader, reload it for rendering, write the base, drawing and combined
 * images, and then clear Picasso's cache for the old paths. The mutating methods return silently
 * unless their matching can-check passes.
 */
package com.dallero.blackboard.viewmodel

import android.content.Context
import android.graphics.Bitmap
import com.dallero.blackboard.model.KDIDocument
import com.dallero.blackboard.model.KDIInkData
import com.dallero.blackboard.model.KDIPage
import com.dallero.blackboard.sync.inking.IRenderInk
import com.dallero.blackboard.sync.inking.InkLoader
import com.dallero.blackboard.sync.rendering.InkToBitmap
import com.squareup.picasso.Picasso
import io.realm.Realm
import java.io.File
import java.io.FileOutputStream
import java.util.Date

class InkVM {

  private val _loader: InkLoader = InkLoader()
  /**
   * Taken once at construction and used only for the note update in mergeInk; a Realm instance is
   * bound to the thread that opened it, so this object must stay on that thread.
   */
  private val _realm = Realm.getDefaultInstance()

  fun canEnhanceInk(pageId: String) : Boolean {
    val page = KDIDocumentVM().getPage(pageId)
    return (page != null && page.containsInk && page.inkData.isOnlyInk)
  }

  fun mergeInk(context: Context, docs: Collection<KDIDocument>) {
    if (!canMergeInk(docs)) return

    // Realm-managed objects may only be changed inside a write transaction. With notes "a" and
    // "b", the first document's note becomes "a\nb". The other documents are left in place.
    _realm.beginTransaction()
    val document = docs.first()
    document.note = docs.map{ it.note }.joinToString("\n")
    _realm.commitTransaction()

    // collects the pages of all documents
    val pages = arrayListOf<KDIPage>()
    docs.forEach { pages.addAll(it.pages) }

    // change ink
    val keptPage = pages[0]
    val keptFile = File(context.getExternalFilesDir(null), keptPage.inkData!!.inkFilePath)
    val ink = _loader.edit(keptFile)

    // append the ink of every following page to the first one
    for (i in 1 until pages.size) {
      val file = File(context.getExternalFilesDir(null), pages[i].inkData!!.inkFilePath)
      val editInk = _loader.edit(file)
      ink.append(editInk)
    }
    // The merged ink is written first and then reloaded as renderable ink, so the bitmap shows
    // exactly what was saved.
    _loader.save(keptFile, ink)
    val renderInk = _loader.load(keptFile)
    generateBitmaps(context, docs.first(), renderInk)

    // The image paths stay the same while their content changes, so Picasso's cached copies must
    // be dropped.
    val picasso = Picasso.with(context)
    picasso.invalidate(File(context.getExternalFilesDir(null), keptPage.combinedImagePath))
    picasso.invalidate(File(context.getExternalFilesDir(null), keptPage.baseImagePath))
    picasso.invalidate(File(context.getExternalFilesDir(null), keptPage.drawingImagePath))
  }

  fun canMergeInk(docs: Collection<KDIDocument>) : Boolean {
    // Checked explicitly because all() returns true on an empty collection.
    if (docs.isEmpty()) return false
    return docs.all { it.pages.size == 1 && it.pages.first()!!.containsInk && it.pages.first()!!.inkData.isOnlyInk }
  }

  fun generateBitmaps(context: Context, doc: KDIDocument, inkData: IRenderInk) {
    val keptPage = doc.pages.first()!!
    val bmp = InkToBitmap(inkData, true)
    generateBitmaps(context, keptPage.baseImagePath, keptPage.drawingImagePath,
            keptPage.combinedImagePath, bmp)
  }

  fun generateBitmaps(context: Context, baseImagePath: String,
                      drawingImagePath: String, combinedImagePath: String, bmp: Bitmap) {
    val baseImageFile = File(context.getExternalFilesDir(null), baseImagePath)
    val drawingImageFile = File(context.getExternalFilesDir(null), drawingImagePath)
    val combinedImageFile = File(context.getExternalFilesDir(null), combinedImagePath)
    generateBitmaps(baseImageFile, drawingImageFile, combinedImageFile, bmp)
  }

  /**
   * Writes bmp as a PNG to the base file and a blank 100x120 bitmap to the drawing file, then
   * copies the base image over the combined file.
   */
  fun generateBitmaps(baseImageFile: File, drawingImageFile: File, combinedImageFile: File, bmp: Bitmap) {
    val baseImageStream = FileOutputStream(baseImageFile)
    bmp.compress(Bitmap.CompressFormat.PNG, 100, baseImageStream)
    baseImageStream.close()

    val drawingBitmap = Bitmap.createBitmap(100, 120, Bitmap.Config.ARGB_8888)
    val drawingImageStream = FileOutputStream(drawingImageFile)
    drawingBitmap.compress(Bitmap.CompressFormat.PNG, 100, drawingImageStream)
    drawingImageStream.close()

    baseImageFile.copyTo(combinedImageFile, overwrite = true)
  }

  fun canSplitInk(pageId: String) : Boolean {
    val page = KDIDocumentVM().getPage(pageId)

    if (page == null || !page.containsInk)  return false

    // Splitting also requires an existing document with exactly one page.
    val document = KDIDocumentVM().getDocument(page.associatedDocumentId) ?: return false
    return (document.pages?.size == 1)
  }

  fun splitInk(context: Context, pageId: String, splitPos: Int) {
    // splitPos is the index of the first trace that moves to the new document. With 5 traces and
    // splitPos 3, traces 0 to 2 stay and traces 3 and 4 move.
    if (!canSplitInk(pageId) || splitPos < 1) return

    val page = KDIDocumentVM().getPage(pageId)
               ?: throw IllegalArgumentException("No page found.")
    val document = KDIDocumentVM().getDocument(page.associatedDocumentId)
                   ?: throw IllegalArgumentException("No document found.")

    // generate modified inks
    val keptFile = File(context.getExternalFilesDir(null), page.inkData!!.inkFilePath)
    val fullInk = _loader.load(keptFile)
    val keptInk = _loader.mutableInk
    val splintInk = _loader.mutableInk

    // Both halves keep the full ink's canvas size, so moved traces keep their coordinates.
    keptInk.modifyContext(fullInk.ncWidth(), fullInk.ncHeight())
    splintInk.modifyContext(fullInk.ncWidth(), fullInk.ncHeight())
    // Both halves keep the page's line width too.
    keptInk.modifyLineWidth(fullInk.lineWidth())
    splintInk.modifyLineWidth(fullInk.lineWidth())
    val fullTraces = fullInk.traces()

    for (i in 0 until splitPos) {
      keptInk.addTrace(fullTraces[i])
    }

    for (i in splitPos until fullTraces.size) {
      splintInk.addTrace(fullTraces[i])
    }

    val newInkData = KDIInkData()
    newInkData.isOnlyInk = true

    val newPage = KDIPage()
    newPage.inkData = newInkData
    newPage.dateCreated = page.dateCreated
    newPage.dateModified = Date()
    newPage.enhanceLevel = page.enhanceLevel

    val newDocument = KDIDocument()
    // The new document is dated one millisecond later, for example 1000 to 1001. That shift gives
    // changeFileTimestamp a distinct value to put into the new file names.
    newDocument.dateCreated = Date(document.dateCreated.time+1)
    newDocument.dateModified = Date()
    newDocument.title = document.title
    newDocument.note = document.note
    newDocument.flag = document.flag
    newDocument.associatedFolderId = document.associatedFolderId

    // create ink files
    // The original ink file is overwritten with only the kept traces.
    _loader.save(keptFile, keptInk)
    // The new ink file's name is the kept file's name with the new timestamp swapped in.
    val splintInkFile = changeFileTimestamp(keptFile, document.dateCreated, newDocument.dateCreated)
    splintInkFile.createNewFile()
    newPage.inkData!!.inkFilePath = splintInkFile.name
    _loader.save(splintInkFile, splintInk)

    val keptInkLoaded = _loader.load(keptFile)
    val splintInkLoaded = _loader.load(splintInkFile)

    // change images
    val keptBaseImageFile = File(context.getExternalFilesDir(null), page.baseImagePath)
    val keptDrawingImageFile = File(context.getExternalFilesDir(null), page.drawingImagePath)
    val keptCombinedImageFile = File(context.getExternalFilesDir(null), page.combinedImagePath)

    // The tail's image files are named the same way, so they sit beside the kept page's files
    // without clashing.
    val newKeptBaseImageFile = changeFileTimestamp(keptBaseImageFile, document.dateCreated, newDocument.dateCreated)
    val newKeptDrawingImageFile = changeFileTimestamp(keptDrawingImageFile, document.dateCreated, newDocument.dateCreated)
    val newKeptCombinedImageFile = changeFileTimestamp(keptCombinedImageFile, document.dateCreated, newDocument.dateCreated)

    newKeptBaseImageFile.createNewFile()
    newKeptDrawingImageFile.createNewFile()
    newKeptCombinedImageFile.createNewFile()

    newPage.baseImagePath = newKeptBaseImageFile.name
    newPage.drawingImagePath = newKeptDrawingImageFile.name
    newPage.combinedImagePath = newKeptCombinedImageFile.name

    // The kept page's images are overwritten in place from the reduced ink, and the tail's images
    // go to the fresh files.
    generateBitmaps(keptBaseImageFile, keptDrawingImageFile, keptCombinedImageFile, InkToBitmap(keptInkLoaded, true))
    generateBitmaps(newKeptBaseImageFile, newKeptDrawingImageFile, newKeptCombinedImageFile, InkToBitmap(splintInkLoaded, true))

    val parentFolder = KDIFolderVM().getFolder(document.associatedFolderId)
    // The new document goes into the same folder as the original before its page is attached.
    val newDocInDB = KDIDocumentVM().createNewDocument(newDocument, null, parentFolder)
    KDIDocumentVM().addPageToDocument(newDocInDB.id, newPage)

    // Only the kept paths need invalidating because changeFileTimestamp returns names that did not
    // exist before.
    val picasso = Picasso.with(context)
    picasso.invalidate(keptCombinedImageFile)
    picasso.invalidate(keptBaseImageFile)
    picasso.invalidate(keptDrawingImageFile)
  }

  /**
   * Replaces every occurrence of original's millisecond value in the name with date's value. If
   * that file exists, it tries a numeric prefix on the same base name: "ink_1001.ink", then
   * "0ink_1001.ink", then "1ink_1001.ink". If the name lacks the timestamp, the result starts out
   * as the existing source name, so a prefixed name is returned.
   */
  private fun changeFileTimestamp(sourceFile: File, original: Date, date: Date) : File {
    val inputName = sourceFile.name
    val replacedName = inputName.replace(original.time.toString(), date.time.toString())
    var newFile = File(sourceFile.parent, replacedName)

    var newFileName = newFile.nameWithoutExtension
    val newFileExt = newFile.extension
    var i = 0

    while (newFile.exists()) {
      newFile = File(sourceFile.parent, i.toString() + newFileName + "." + newFileExt)
      ++i
    }
    return newFile
  }
}
