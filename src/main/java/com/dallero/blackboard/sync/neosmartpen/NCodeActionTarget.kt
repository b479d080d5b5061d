/*
 * Operations that an NCodeButton's action calls when a pen dot lands on that button.
 */
package com.dallero.blackboard.sync.neosmartpen

interface NCodeActionTarget {
    fun saveAndNextPage()

    fun eraseWithoutSaving()

    fun saveAndKeepModifying()
}
