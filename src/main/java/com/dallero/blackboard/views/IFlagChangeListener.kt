/*
 * Callback receiving the selected KDIFlag, or null when none is selected.
 */
package com.dallero.blackboard.views

import com.dallero.blackboard.model.KDIFlag

interface IFlagChangeListener {
    fun flagChanged(flag: KDIFlag?)
}
