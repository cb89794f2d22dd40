/*
 * Callbacks for a connection attempt that succeeds or fails, and for a later disconnect.
 */
package com.quabeno.clarii.bluetooth.midi.listener

interface OnDeviceConnectStateListener {
    fun onSuccess()
    fun onFaliure()
    fun onDisconnect()

}
