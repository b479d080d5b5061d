/*
 * Document multi-selection: switching the mode, reading whether it is on, reading the selected
 * documents, and selecting one.
 */
package com.dallero.blackboard.activities

import com.dallero.blackboard.model.KDIDocument

interface IMultiSelector {
    fun setMultiSelectMode(toDisable: Boolean?)
    val multiSelectionMode: Boolean
    val multiSelectedDoc:List<KDIDocument>
    fun selectDocument(toSelect: KDIDocument)
}
