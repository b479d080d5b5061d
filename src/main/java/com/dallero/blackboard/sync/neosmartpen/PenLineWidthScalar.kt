package com.dallero.blackboard.sync.neosmartpen

import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

object PenLineWidthScalar {
    private const val STEPS = 50
    const val MAX = 2 * STEPS

    /**
     * Log scaled; the value is a reasonable ux approximation rather than accurate millimeters
     */
    fun mmFromProgressBar(progress: Int) : Double{
        // Progress 0 gives 0.1, 50 gives 1.0 and 100 (MAX) gives 10.0.
        return 10.0.pow((progress - STEPS) / STEPS.toDouble())
    }
    fun progressFromMM(mmLW: Double) : Int {
        // This is the inverse, so 1.0 mm gives 50. Widths outside 0.1 to 10 fall outside 0..MAX.
        return (STEPS * log10(mmLW) + STEPS).roundToInt()
    }
}
