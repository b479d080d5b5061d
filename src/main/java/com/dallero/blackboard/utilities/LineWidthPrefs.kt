/*
 * Persists one LineWidthSettings in a private preferences file, with one key per field, and reads
 * it back. The getter rebuilds the object on every read from a hard-coded base and overrides each
 * field that has a stored key, so a missing key falls back on its own. Doubles are stored as their
 * 64-bit long bit patterns, since SharedPreferences has no double type, and this keeps the round
 * trip exact.
 */
package com.dallero.blackboard.utilities

import android.content.Context
import android.content.SharedPreferences

import com.dallero.blackboard.sync.rendering.LineWidthSettings

class LineWidthPrefs(context: Context) {
   private val lwPrefs = context.getSharedPreferences(LINE_WIDTH_PREFS_FILE, Context.MODE_PRIVATE)

   /**
    * Keeps the exact bit pattern, so getDouble's longBitsToDouble returns the identical value.
    */
   private fun putDouble(edit: SharedPreferences.Editor, key: String, double: Double) =
      edit.putLong(key, java.lang.Double.doubleToRawLongBits(double))

   /**
    * The default becomes bits only to serve as getLong's fallback. An absent key converts back to
    * def unchanged, e.g. 0.45 for maxWidth.
    */
   private fun getDouble(key: String, def: Double = -1.0) =
      java.lang.Double.longBitsToDouble(lwPrefs.getLong(key, java.lang.Double.doubleToLongBits(def)))

   val lineWidthDefault: LineWidthSettings
      get() {
         // Base values are a 0.45 mm max width with pressure and velocity off. The control points
         // and vModifer keep LineWidthSettings' own defaults.
         val lineWdth = LineWidthSettings(mmMaxWidth = 0.45, usePressure = false, useVelocity = false)
         return lineWdth.copy(
            mmMaxWidth = getDouble(MAX_WIDTH, lineWdth.mmMaxWidth),
            usePressure = lwPrefs.getBoolean(USE_PRESSURE, lineWdth.usePressure),
            useVelocity = lwPrefs.getBoolean(USE_VELOCITY, lineWdth.useVelocity),
            p0 = Pair(
               getDouble(P0X, lineWdth.p0.first),
               getDouble(P0Y, lineWdth.p0.second)
            ),
            p1 = Pair(
               getDouble(P1X, lineWdth.p1.first),
               getDouble(P1Y, lineWdth.p1.second)
            ),
            p2 = Pair(
               getDouble(P2X, lineWdth.p2.first),
               getDouble(P2Y, lineWdth.p2.second)
            ),
            p3 = Pair(
               getDouble(P3X, lineWdth.p3.first),
               getDouble(P3Y, lineWdth.p3.second)
            ),
            vModifer = getDouble(V_MODIFIER, lineWdth.vModifer)
         )
      }

   /**
    * All twelve keys go into one editor. apply() makes them visible in memory at once and writes
    * them to disk in the background.
    */
   fun setLineWidthDefault(lw: LineWidthSettings) {
      lwPrefs.edit().apply {
         putDouble(this, MAX_WIDTH, lw.mmMaxWidth)
         putBoolean(USE_PRESSURE, lw.usePressure)
         putBoolean(USE_VELOCITY, lw.useVelocity)
         putDouble(this, P0X, lw.p0.first)
         putDouble(this, P0Y, lw.p0.second)
         putDouble(this, P1X, lw.p1.first)
         putDouble(this, P1Y, lw.p1.second)
         putDouble(this, P2X, lw.p2.first)
         putDouble(this, P2Y, lw.p2.second)
         putDouble(this, P3X, lw.p3.first)
         putDouble(this, P3Y, lw.p3.second)
         putDouble(this, V_MODIFIER, lw.vModifer)
         apply()
      }
   }

   companion object {
      private const val LINE_WIDTH_PREFS_FILE = "lwprefs"
      private const val MAX_WIDTH = "maxWidth"
      private const val USE_PRESSURE = "usePressure"
      private const val USE_VELOCITY = "useVelocity"
      private const val P0X = "p0x"
      private const val P0Y = "p0y"
      private const val P1X = "p1x"
      private const val P1Y = "p1y"
      private const val P2X = "p2x"
      private const val P2Y = "p2y"
      private const val P3X = "p3x"
      private const val P3Y = "p3y"
      private const val V_MODIFIER = "vModifier"
   }
}
