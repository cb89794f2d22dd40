package com.quabeno.clarii.utils

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbManager

/**
 * Utility to detect whether the current device supports USB Host mode and
 * the Android USB Manager API. Use [hasUsbHostSupport] as a simple helper.
 */
object UsbHostChecker {
    /**
     * Returns true if the device declares [android.hardware.usb.host] and
     * the system service [Context.USB_SERVICE] can be obtained as a [UsbManager].
     */
    fun hasUsbHostSupport(context: Context): Boolean =
        hasUsbHostFeature(context) && hasUsbManager(context)

    /**
     * Checks PackageManager for USB Host feature.
     */
    fun hasUsbHostFeature(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)

    /**
     * Returns true if the system service for USB can be resolved to a [UsbManager].
     */
    fun hasUsbManager(context: Context): Boolean = try {
        // The check fails when getSystemService returns null or some other type, because "is" is
        // false for null.
        context.getSystemService(Context.USB_SERVICE) is UsbManager
    } catch (e: Exception) {
        // Any exception while resolving the service counts as no support and is not propagated.
        false
    }
}
