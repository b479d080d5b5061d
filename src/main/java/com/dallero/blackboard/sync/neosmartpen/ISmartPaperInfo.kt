/*
 * The four ids that together identify one page of paper.
 */
package com.dallero.blackboard.sync.neosmartpen

interface ISmartPaperInfo {
    val sectionId: Int
    val ownerId: Int
    val noteId: Int
    val pageId: Int
}
