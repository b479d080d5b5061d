/*
 * FolderListFragment implements these and passes itself to FolderListAdapter, so rows can rename
 * or delete folders.
 */
package com.dallero.blackboard.activities

import com.dallero.blackboard.model.KDIFolder

interface IModifyFolder {

    fun renameFolder(folder: KDIFolder)

    fun deleteFolder(folder: KDIFolder)
}
