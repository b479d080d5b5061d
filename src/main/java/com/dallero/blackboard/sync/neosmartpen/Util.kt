/*
 * Gives SDK dots and strokes, and both kinds of database stroke rows, a common paper identity,
 * then compares two identities field by field. Database ids are converted with toInt. Each
 * isSamePageAs overload first turns its dot or stroke side into an ISmartPaperInfo.
 */
package com.dallero.blackboard.sync.neosmartpen

import kr.neolab.sdk.ink.structure.Dot
import kr.neolab.sdk.ink.structure.Stroke

import sqldelight.LiveStroke
import sqldelight.OfflineStroke

fun Dot.paperInfo(): ISmartPaperInfo = ComparablePaperInfo(this)

fun Stroke.paperInfo(): ISmartPaperInfo = ComparablePaperInfo(this)

fun OfflineStroke.paperInfo(): ISmartPaperInfo = ComparablePaperInfo(
	sectionId = section.toInt(),
	ownerId = owner.toInt(),
	noteId = note.toInt(),
	pageId = page.toInt()
)

fun LiveStroke.paperInfo(): ISmartPaperInfo = ComparablePaperInfo(
	sectionId = section.toInt(),
	ownerId = owner.toInt(),
	noteId = note.toInt(),
	pageId = page.toInt()
)

infix fun Dot.isSamePageAs(other: ISmartPaperInfo): Boolean = paperInfo() isSamePageAs other

infix fun Stroke.isSamePageAs(other: ISmartPaperInfo): Boolean = paperInfo() isSamePageAs other

infix fun ISmartPaperInfo.isSamePageAs(dot: Dot): Boolean = isSamePageAs(dot.paperInfo())

infix fun ISmartPaperInfo.isSamePageAs(stroke: Stroke): Boolean = isSamePageAs(stroke.paperInfo())

/**
 * Two identities match only when all four ids are equal. The check compares values, so identities
 * built from different sources can still match.
 */
infix fun ISmartPaperInfo.isSamePageAs(other: ISmartPaperInfo): Boolean =
	sectionId == other.sectionId &&
			ownerId == other.ownerId &&
			noteId == other.noteId &&
			pageId == other.pageId
