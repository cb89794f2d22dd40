/*
 * Picks the Bluetooth runtime permissions by SDK level: fine and coarse location below Android 12
 * (S), scan and connect from it on, in one array fixed at initialization.
 */
package com.quabeno.clarii.utils

import android.Manifest
import android.os.Build

object BlePermissions {
    private val PERMISSIONS: Array<String> = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    } else {
        arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }

    fun getPermissions(): Array<String> {
        return PERMISSIONS
    }
}
