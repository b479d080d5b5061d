/*
 * Declares selection and selection checks for folders and event folders; only select accepts null.
 */
package com.dallero.blackboard.adapters

import com.dallero.blackboard.model.KDIEventFolder
import com.dallero.blackboard.model.KDIFolder

interface IFolderSelector {
    fun select(folder: KDIFolder?)
    fun isSelected(folder: KDIFolder): Boolean
    fun select(event: KDIEventFolder?)
    fun isSelected(event: KDIEventFolder): Boolean
}
