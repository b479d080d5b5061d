/*
 * Converts between pen SDK strokes and the app's traces. Raw pen coordinates have a paper offset
 * subtracted and are scaled to NCode units through Dim. The reverse path scales each point back
 * and adds the same offset.
 */
package com.dallero.blackboard.sync.neosmartpen

import com.dallero.blackboard.sync.inking.Brush
import com.dallero.blackboard.sync.inking.IPoint
import com.dallero.blackboard.sync.inking.ITrace
import com.dallero.blackboard.sync.inking.Point
import com.dallero.blackboard.sync.inking.Trace
import com.dallero.blackboard.sync.rendering.LineWidthSettings
import com.dallero.blackboard.sync.util.Dim

import kr.neolab.sdk.ink.structure.Dot
import kr.neolab.sdk.ink.structure.Stroke

fun Stroke.toTrace(xOffset: Float, yOffset: Float): ITrace {
	// Uses a fixed line width here, not a configured default.
	val trace = Trace(brush = Brush(lineWidth = LineWidthSettings(1.0, false, false)))
	for (dot in dots) {
		trace.add(
			Point(
				x = Dim.ncFromRawPen(dot.x - xOffset),
				y = Dim.ncFromRawPen(dot.y - yOffset),
				f = dot.pressure,
				t = dot.timestamp
			)
		)

	}
	return trace
}

fun Trace.toStroke(paperInfo: ISmartPaperInfo, xOffset: Float, yOffset: Float): Stroke {
	// Tags the stroke with the paper's section, owner, note and page, so page comparisons on it
	// match that paper.
	val stroke = Stroke(paperInfo.sectionId, paperInfo.ownerId, paperInfo.noteId, paperInfo.pageId)
	for (point in points()) {
		stroke.add(point.toDot(paperInfo, xOffset, yOffset))
	}
	return stroke
}

/**
 * Pressure and timestamp pass straight through, the page identity comes from paperInfo, and the
 * remaining Dot fields are filled with 0.
 */
private fun IPoint.toDot(paperInfo: ISmartPaperInfo, xOffset: Float, yOffset: Float): Dot =
	Dot(
		Dim.rawPenFromNCode(x) + xOffset, Dim.rawPenFromNCode(y) + yOffset, f, 0, t,
		paperInfo.sectionId, paperInfo.ownerId, paperInfo.noteId, paperInfo.pageId,
		0, 0, 0, 0, 0
	)
