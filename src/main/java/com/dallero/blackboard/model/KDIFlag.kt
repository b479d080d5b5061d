/*
 * Four flag colours tied to colour resources; each colour value is resolved once when the enum
 * first loads, so the app context must already be set, or the !! throws.
 */
package com.dallero.blackboard.model

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.dallero.blackboard.R
import com.dallero.blackboard.activities.BlackBoardApp

enum class KDIFlag(@ColorRes val colorRes: Int) {
    BLUE(R.color.flag_blue),
    RED(R.color.flag_red),
    ORANGE(R.color.flag_orange),
    YELLOW(R.color.flag_yellow);

    val color: Int = ContextCompat.getColor(BlackBoardApp.appContext.get()!!, colorRes)
}
