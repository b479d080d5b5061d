/*
 * Callbacks for the archive screen: multi-select mode changes, and locking or unlocking its UI.
 */
package com.dallero.blackboard.activities

interface IArchiveUI {

    fun onMultiSelectChanged(enabled: Boolean)

    fun lockUI()
    fun unlockUI()
}
