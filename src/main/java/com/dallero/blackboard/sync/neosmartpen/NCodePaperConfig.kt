/*
 * Layout and identity of one NCode paper type together with its buttons; templateFile defaults to
 * apiFile.
 */
package com.dallero.blackboard.sync.neosmartpen

data class NCodePaperConfig(
        override val sectionId: Int, override val ownerId: Int,
        override val noteId: Int = 0, override val pageId: Int,
        val inputMode: Int = 1, val apiFile: String = "",
        val mmHorizontal: Float = 0f, val mmVertical: Float = 0f,
        val templateFile: String = apiFile,
        val ncXOffset: Float = 0f, val ncYOffset: Float = 0f,
        val buttons: List<NCodeButton>) : ISmartPaperInfo {
    /**
     * Overwrites each button's page identifiers, so a button shared by two configs keeps the last
     * one built.
     */
    init {
        buttons.forEach {
            it.sectionId = sectionId
            it.ownerId = ownerId
            it.noteId = noteId
            it.pageId = pageId
        }
    }
}
