/*
 * Checks two rules of BLE device data. The shown name falls back from a nickname to the device
 * address, and to DEFAULT_DEVICE_NAME when there is no Bluetooth device. The product type resolves
 * only when the family is "01" and the type is set; another family or a null type gives unknown.
 */
package com.quabeno.clarii.bluetooth.midi.device

import android.bluetooth.BluetoothAdapter
import com.quabeno.clarii.bluetooth.midi.constant.DeviceTypeConstant
import com.quabeno.clarii.bluetooth.midi.constant.DeviceTypeConstant.QuabenoDeviceType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceDataTest {
    @Test
    fun nameFallsBackFromNicknameToAddressToDefault() {
        val device = BleDeviceData(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"))
        assertEquals("00:11:22:33:44:55", device.name)
        device.name = "Mine"
        assertEquals("Mine", device.name)
        // An empty nickname counts as unset, so the address shows again.
        device.name = ""
        assertEquals("00:11:22:33:44:55", device.name)
        assertEquals(DeviceData.DEFAULT_DEVICE_NAME, BleDeviceData(null).name)
    }

    @Test
    fun deviceTypeNeedsTheWindSynthesizerFamily() {
        val device = BleDeviceData(null).apply { family = "01"; type = "03" }
        assertEquals(QuabenoDeviceType.PRO, DeviceTypeConstant.getQuabenoDeviceType(device))
        // Type "03" maps to PRO, whose productType is 3.
        assertEquals(3, DeviceTypeConstant.getQuabenoDeviceType(device).productType)
        device.family = "02"
        assertEquals(QuabenoDeviceType.unknown, DeviceTypeConstant.getQuabenoDeviceType(device))
        device.family = "01"; device.type = null
        assertEquals(QuabenoDeviceType.unknown, DeviceTypeConstant.getQuabenoDeviceType(device))
    }
}
