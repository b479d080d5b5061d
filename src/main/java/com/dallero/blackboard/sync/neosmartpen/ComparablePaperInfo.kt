/*
 * Holds the four page ids, and the extra constructors copy them from an SDK Dot or Stroke.
 */
package com.dallero.blackboard.sync.neosmartpen

import kr.neolab.sdk.ink.structure.Dot
import kr.neolab.sdk.ink.structure.Stroke

class ComparablePaperInfo(
    override val sectionId: Int,
    override val ownerId: Int,
    override val noteId: Int,
    override val pageId: Int
) : ISmartPaperInfo {
    constructor(dot: Dot) : this(dot.sectionId, dot.ownerId, dot.noteId, dot.pageId)
    constructor(stroke: Stroke) : this(stroke.sectionId, stroke.ownerId, stroke.noteId, stroke.pageId)
}
