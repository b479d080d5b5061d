package com.dallero.blackboard.sync.rendering

import com.dallero.blackboard.sync.util.Dim

import java.util.Arrays

import kotlin.math.abs
import kotlin.math.pow

/**
 * Line width settings for [IRenderInk]
 * @param mmMaxWidth - max width definte in mm
 * @param usePressure - use pressure as a line width variable
 * @param useVelocity - use velocity as a line width variable
 * @param p0 - start point for the easing function
 * @param p1 - control point 1
 * @param p2 - control point 2
 * @param p3 - end point for the easing function
 * @param vModifer - used to map the velocity value
 */
data class LineWidthSettings(
    val mmMaxWidth: Double,
    val usePressure: Boolean,
    val useVelocity: Boolean,
    val p0: Pair<Double, Double> = Pair(0.0, 0.0),
    val p1: Pair<Double, Double> = Pair(0.5, 0.5),
    val p2: Pair<Double, Double> = Pair(0.5, 0.5),
    val p3: Pair<Double, Double> = Pair(1.0, 1.0),
    val vModifer: Double = 1.0,
) {

    /**
     * Built once per instance, on first use. It samples the cubic Bézier at t = 0.00..0.99, then
     * resamples y against x at 256 pressure steps. The binary search needs pVals in ascending
     * order, which holds when the control points' x values never decrease.
     */
    private val pressureMap: DoubleArray by lazy {

        val stepper = 100
        val stepperD = stepper.toDouble()

        val pVals = DoubleArray(stepper) {
            -1.0
        }

        val valVals = DoubleArray(stepper) {
            -1.0
        }

        for (n in 0 until stepper) {
            val t = (n / stepperD)
            ((p0 * bernstein0(t)) + (p1 * bernstein1(t)) + (p2 * bernstein2(t)) + (p3 * bernstein3(
                t
            ))).apply {
                pVals[n] = first
                valVals[n] = second
            }
        }

        /**
         * each [DoubleArray] index represents the pressure value (0 to 255) E.G `pressureMap[75]` (pressure val of 75)
         * and the response value is the [DoubleArray] value (0.0 to 1.0)
         */
        DoubleArray(256) { pV ->
            val t = pV / 255.0

            // With the default control points every sample lies on y = x, so pressure 128 maps to
            // about 0.502.
            Arrays.binarySearch(pVals, t)
                .let {
                    // This gives the exact hit or the sample just below t (the one before the
                    // insertion point), so i is -1 only when t lies below the first sample.
                    if (it < 0) abs(
                        it + 1
                    ) - 1 else it
                }
                .let { i ->

                    when {
                        i < 0                 -> 0.0
                        i < stepper - 1 -> valVals[i] + (((valVals[i + 1] - valVals[i]) * ((t - pVals[i]) / (pVals[i + 1] - pVals[i]))))
                        // The last sample sits at t = 0.99, so this gap is bridged toward (1.0,
                        // 1.0), which is the default p3.
                        i == stepper - 1 -> valVals[i] + (((1.0 - valVals[i]) * ((t - pVals[i]) / (1.0 - pVals[i]))))
                        else                  -> 1.0
                    }
                }
        }

    }

    fun mapPressure(pressure: Int, velocity: Double, ncDocWidth: Int, pxDispWidth: Int): Float {
        var mW = Dim.pxFromMm(mmMaxWidth, Dim.mmFromNCode(ncDocWidth), pxDispWidth)
        if (usePressure) {
            mW *= pressureModifier(pressure)
        }
        if (useVelocity) {
            mW *= velocityModifier(velocity)
        }
        return mW.toFloat()
    }

    private fun pressureModifier(pressure: Int): Double {
        // A pressure outside 0..255 throws ArrayIndexOutOfBoundsException.
        return pressureMap[pressure]
    }

    private fun velocityModifier(velocity: Double): Double {
        // The default exponent 1.0 scales width by the velocity itself. Velocity 0 gives width 0
        // for any positive exponent.
        return velocity.pow(vModifer)
    }

    /**
     * cubic Bernstein basis polynomials
     * */
    private fun bernstein0(t: Double): Double {
        return (1 - t).pow(3.0)
    }

    private fun bernstein1(t: Double): Double {
        return 3 * (1 - t).pow(2.0) * t
    }

    private fun bernstein2(t: Double): Double {
        return 3 * (1 - t) * t.pow(2.0)
    }

    private fun bernstein3(t: Double): Double {
        return t.pow(3.0)
    }

    private operator fun Pair<Double, Double>.times(d: Double): Pair<Double, Double> {
        return first * d to second * d
    }

    private operator fun Pair<Double, Double>.plus(p: Pair<Double, Double>): Pair<Double, Double> {
        return first + p.first to second + p.second
    }

}
