/*
 * Callback that receives the full current device list whenever a scan changes it.
 */
package com.quabeno.clarii.bluetooth.midi.listener

import com.quabeno.clarii.bluetooth.midi.device.DeviceData

interface OnDeviceScanListener {
    fun onDeviceChange(devices: List<DeviceData>)
}
