/*
 * Maps the adapter's state broadcast onto two listener calls.
 */
package com.quabeno.clarii.utils

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Tells its listener when the Bluetooth adapter is switched on or off. */
class BluetoothBroadcastReceiver(private val listener: BluetoothStateListener) : BroadcastReceiver() {

    interface BluetoothStateListener {
        fun onBluetoothEnabled()

        fun onBluetoothDisabled()
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Only the final states ON and OFF are reported. Turning-on, turning-off and a missing
        // extra (ERROR) call nothing.
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            BluetoothAdapter.STATE_ON -> listener.onBluetoothEnabled()
            BluetoothAdapter.STATE_OFF -> listener.onBluetoothDisabled()
        }
    }
}
