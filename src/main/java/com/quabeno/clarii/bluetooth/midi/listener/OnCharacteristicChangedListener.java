/*
 * Callback contract for being told that a characteristic's value changed on a Bluetooth GATT
 * connection.
 */
package com.quabeno.clarii.bluetooth.midi.listener;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface OnCharacteristicChangedListener {
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}
