/*
 * Bundles the input bitmap, a setting value and the native function that enhancement tasks call on
 * Mat addresses.
 */
package com.dallero.blackboard.utilities

import android.graphics.Bitmap

data class EnhanceArgs(
        val settingValue: Int,
        val bitmap: Bitmap,
        val enhanceFn: (imageAddressInput: Long, settingValue: Int, resultMatAddress: Long) -> Unit
)
