/*
 * Collects pen strokes into an ink document for the current NCode paper and hands finished
 * documents to an IDocSaver. addStroke routes each stroke. A stroke starting in the erase area, or
 * starting and ending inside one paper button, triggers an action; any other stroke becomes a
 * trace in the document. Every save action goes through inkComplete, which forwards only dirty
 * documents and may replace them with a fresh template copy. onPageChange flushes the old page
 * before switching the paper config and the document.
 */
package com.dallero.blackboard.sync.neosmartpen

import android.content.res.AssetManager
import android.util.Log

import com.dallero.blackboard.sync.inking.Brush
import com.dallero.blackboard.sync.inking.IMutableInk
import com.dallero.blackboard.sync.inking.ITrace
import com.dallero.blackboard.sync.inking.MutableInkFile
import com.dallero.blackboard.sync.inking.Point
import com.dallero.blackboard.sync.inking.Trace
import com.dallero.blackboard.sync.util.Dim
import com.dallero.blackboard.sync.util.TAG
import com.dallero.blackboard.sync.util.lazyVar

import java.util.Date

import kr.neolab.sdk.ink.structure.Stroke

class StrokeRecorder(private val docSaver: IDocSaver): NCodeActionTarget {

	/**
	 * Fetched from docSaver only when the first template is opened.
	 */
	private val assets: AssetManager by lazy { docSaver.getAssets() }
	private var paper: NCodePaperConfig = ccLetterBlank
	/**
	 * Built from the current paper's template on first use, and replaced after a clearing save or
	 * a page change.
	 */
	private var inkFile: IMutableInk by lazyVar { getInkDoc(paper) }
	/**
	 * Starts at construction time and then tracks the timestamp of each non-empty stroke; it
	 * becomes the saveTime sent with the document.
	 */
	private var latestStrokeTime: Long = Date().time

	/**
	 * Saved keeps the same document, so later strokes extend it.
	 */
	override fun saveAndKeepModifying() = inkComplete(DocumentStatus.Saved, false)

	override fun saveAndNextPage() = inkComplete(DocumentStatus.Next, true)

	override fun eraseWithoutSaving() = inkComplete(DocumentStatus.Erased, true)

	/**
	 * Only a dirty document reaches docSaver, with the given status; a clean one changes nothing
	 * here.
	 */
	private fun inkComplete(status: DocumentStatus, isCleared: Boolean) {
		// The local copy ensures the document checked and sent is the same one, even when inkFile
		// is reassigned just after.
		val inkFileLocal = inkFile
		if (inkFileLocal.isDirty) {
			Log.v(TAG(this), "Saving document: $status | cleared: $isCleared")
			docSaver.onSaveDoc(SaveDocument(inkFileLocal, status, latestStrokeTime))
			if (isCleared) {
				inkFile = getInkDoc(paper)
			}
		}
	}

	private fun strokeToTrace(stroke: Stroke): ITrace {
		val trace = Trace(brush = Brush(lineWidth = docSaver.lineWidthDefaults))
		for (dot in stroke.dots) {
			trace.add(
				Point(
					x = Dim.ncFromRawPen(dot.x - paper.ncXOffset),
					y = Dim.ncFromRawPen(dot.y - paper.ncYOffset),
					f = dot.pressure,
					t = dot.timestamp
				)
			)
		}
		return trace
	}

	/**
	 * @return true if this is an event we handled
	 */
	fun addStroke(stroke: Stroke, timestamp: Long): Boolean {
		if (stroke.dots.any()) {
			latestStrokeTime = timestamp
			// Checked before the paper buttons and only against the first dot, so any stroke
			// starting there is consumed.
			if (eraseBtn.contains(stroke.dots.first())) {
				saveAndNextPage()
				return true
			}
			val beginStrokeDot = stroke.dots.first()
			for (button in paper.buttons) {
				// Both ends must lie inside the same button, so a stroke that merely crosses a
				// button is drawn as ink.
				if (button.contains(beginStrokeDot) && button.contains(stroke.dots.last())) {
					Log.v(TAG(this), "Clicked Button")
					button.action.invoke(this)
					return true
				}
			}
			val trace = strokeToTrace(stroke)
			inkFile.addTrace(trace)
		}
		// Empty strokes and ordinary ink strokes both report false.
		return false
	}

	internal fun onPageChange(currentPaper: ISmartPaperInfo) {
		// Saves the previous page's document first, then starts the new page's one.
		saveAndNextPage()
		paper = getPageConfig(currentPaper)
		inkFile = getInkDoc(paper)
	}

	/**
	 * A page with no matching config falls back to ccLetterBlank.
	 */
	private fun getPageConfig(pageInfo: ISmartPaperInfo): NCodePaperConfig =
		paperConfigs.find { it isSamePageAs pageInfo } ?: ccLetterBlank

	private fun getInkDoc(paper: NCodePaperConfig): MutableInkFile {
		val inputStream = assets.open(paper.templateFile)
		return MutableInkFile(
			inputStream = inputStream,
			versionCode = docSaver.versionCode,
			versionName = docSaver.versionName
		)
	}
}
