/*
 * Small platform checks, plus opening an address from any context.
 */
package com.quabeno.clarii.utils

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

object SystemUtils {
    /**
     * Also false when the device has no Bluetooth service or adapter, not only when Bluetooth is
     * off.
     */
    fun isBluetoothOpen(context: Context): Boolean =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter?.isEnabled == true

    fun isAndroid12OrAbove(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /** Opens the address in the browser; a bare phone number opens the dialer with it. */
    fun openUrl(context: Context, url: String) {
        // Any colon is taken as a scheme, so "12345" becomes "tel:12345" while text with a colon
        // is parsed as given.
        val uri = Uri.parse(if (url.contains(':')) url else "tel:$url")
        // NEW_TASK lets a non-activity context start the view.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
