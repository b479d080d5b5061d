/*
 * Describes a rectangular area on one page of NCode paper and the action to run when a pen dot
 * falls inside it. The page identifiers can be set within the module, so NCodePaperConfig can
 * stamp its own page onto each button it holds. The constructor that takes only the ranges starts
 * those identifiers at zero for that purpose.
 */
package com.dallero.blackboard.sync.neosmartpen

import kr.neolab.sdk.ink.structure.Dot

data class NCodeButton(
    private var _sectionId: Int, private var _ownerId: Int, private var _noteId: Int, private var _pageId: Int,
    val xRange: ClosedRange<Double>,
    val yRange: ClosedRange<Double>,
    val action: (NCodeActionTarget) -> Unit): ISmartPaperInfo {

    override var sectionId: Int
        get() = _sectionId
        internal set(value) { _sectionId = value }

    override var ownerId: Int
        get() = _ownerId
        internal set(value) { _ownerId = value }

    override var noteId: Int
        get() = _noteId
        internal set(value) { _noteId = value }

    override var pageId: Int
        get() = _pageId
        internal set(value) { _pageId = value }

    constructor(paperInfo: ISmartPaperInfo, xRange: ClosedRange<Double>, yRange: ClosedRange<Double>, action: (NCodeActionTarget) -> Unit):
            this(paperInfo.sectionId, paperInfo.ownerId, paperInfo.noteId, paperInfo.pageId, xRange, yRange, action)

    constructor(xRange: ClosedRange<Double>, yRange: ClosedRange<Double>, action: (NCodeActionTarget) -> Unit):
            this(0, 0, 0, 0, xRange, yRange, action)

    /**
     * A dot exactly on an edge counts as inside, because both ranges are closed.
     */
    operator fun contains(dot: Dot): Boolean {
        return this isSamePageAs dot && dot.x in xRange && dot.y in yRange
    }
}
