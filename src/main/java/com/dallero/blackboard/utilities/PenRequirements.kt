/*
 * Reports whether the app can reach the pen: location permission granted, Bluetooth enabled and a
 * stored pen address. canConnectToPen combines all three, and isPenConnected reads the connection
 * service's flag.
 */
package com.dallero.blackboard.utilities

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import com.dallero.blackboard.sync.neosmartpen.PenConnectionService

class PenRequirements(private val context: Context) {

    companion object {
        const val REQUIRED_LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION
    }

    fun locationAllowed(): Boolean {
        val state = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        return state == PackageManager.PERMISSION_GRANTED
    }

    fun bluetoothOn(): Boolean {
        val bt = BluetoothAdapter.getDefaultAdapter()
        return bt.isEnabled
    }

    /**
     * Reads a fresh KDISharedPrefs on each call; any non-empty stored MAC counts as paired.
     */
    fun isPenPaired(): Boolean {
        val prefs = KDISharedPrefs(context)
        return prefs.penMacAddress.isNotEmpty()
    }

    /**
     * Runs the checks in this order and stops at the first false.
     */
    fun canConnectToPen(): Boolean {
        return locationAllowed() && bluetoothOn() && isPenPaired()
    }

    fun isPenConnected(): Boolean {
        return PenConnectionService.isPenConnected
    }
}
