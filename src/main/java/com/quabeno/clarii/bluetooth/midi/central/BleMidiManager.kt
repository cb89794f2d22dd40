/*
 * Finds BLE MIDI devices and opens GATT connections to them on Android. Scanning runs through one
 * internal ScanCallback that logs each result, batch and failure and then passes it on to the
 * single external listener, if one is set. The same callback object is given to start, flush and
 * stop so the scanner can match them. Connecting, disconnecting, attach/detach listeners and
 * shutdown are all passed to one shared BleMidiCallback, while isScanning follows the start and
 * stop calls.
 */
package com.quabeno.clarii.bluetooth.midi.central

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.util.Log

import com.quabeno.clarii.bluetooth.midi.device.MidiInputDevice
import com.quabeno.clarii.bluetooth.midi.device.MidiOutputDevice
import com.quabeno.clarii.bluetooth.midi.listener.OnMidiDeviceAttachedListener
import com.quabeno.clarii.bluetooth.midi.listener.OnMidiDeviceDetachedListener
import com.quabeno.clarii.bluetooth.midi.util.BleMidiDeviceUtils

import logging.Logger

class BleMidiManager(private val context: Context) {
    /**
     * Null when BluetoothManager reports no adapter, which is the case on hardware without
     * Bluetooth.
     */
    private val bluetoothAdapter: BluetoothAdapter?
    private var onBleDeviceScanListener: ScanCallback? = null
    /**
     * One GATT callback serves every connection, so connectBleDevice asks it whether a device is
     * already connected before opening another link.
     */
    private val midiCallback: BleMidiCallback

    /**
     * Volatile so that a value written by start or stop on one thread is seen by readers on any
     * other thread.
     */
    @Volatile
    var isScanning = false
        private set

    /**
     * Bound to the main looper and used only to post connectGatt when the call comes from a
     * background thread and the context is not an Activity.
     */
    private val handler: Handler


    fun addBleScanDeviceListener(onBleDeviceScanListener: ScanCallback) {
        this.onBleDeviceScanListener = onBleDeviceScanListener
    }

    /**
     * Built once in init and never replaced, because stopScan and flushPendingScanResults must
     * receive the same instance that startScan got.
     */
    private val scanCallback: ScanCallback

    init {
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter
        midiCallback = BleMidiCallback(context)
        handler = Handler(context.mainLooper)

        scanCallback = object : ScanCallback() {
            override fun onBatchScanResults(results: List<ScanResult>) {
                super.onBatchScanResults(results)
                
                Log.e("ray scan result batch", results.toString())

                // Events that arrive before addBleScanDeviceListener is called are dropped after
                // logging.
                if (onBleDeviceScanListener != null) {
                    onBleDeviceScanListener!!.onBatchScanResults(results)
                }
            }

            override fun onScanFailed(errorCode: Int) {
                super.onScanFailed(errorCode)
                Log.e("ray scan result Failed", "$errorCode")
                Logger.log("ray scan result$errorCode", Log.ASSERT)
                if (onBleDeviceScanListener != null) {
                    onBleDeviceScanListener!!.onScanFailed(errorCode)
                }
            }

            override fun onScanResult(callbackType: Int, result: ScanResult) {
                super.onScanResult(callbackType, result)
                Log.e("ray scan result", "$result")

                if (onBleDeviceScanListener != null) {
                    onBleDeviceScanListener!!.onScanResult(callbackType, result)
                }
            }
        }

    }

    @SuppressLint("MissingPermission")
    fun connectBleDevice(bluetoothDevice: BluetoothDevice) {
        // Only LE or dual-mode devices get past this check; classic-only or unknown devices are
        // ignored without any signal.
        if (bluetoothDevice.type == BluetoothDevice.DEVICE_TYPE_LE || bluetoothDevice.type == BluetoothDevice.DEVICE_TYPE_DUAL) {
            // Skipping devices the callback already reports as connected avoids a second GATT link
            // to the same device.
            if (!midiCallback.isConnected(bluetoothDevice)) {
                if (context is Activity) {
                    context.runOnUiThread {
                        // autoConnect false makes a direct connection attempt, and TRANSPORT_LE
                        // forces LE even on a dual-mode device.
                        bluetoothDevice.connectGatt(
                            context,
                            false,
                            midiCallback,
                            BluetoothDevice.TRANSPORT_LE
                        )
                    }
                } else {
                    // Else do connection process in main thread
                    if (Thread.currentThread() == context.mainLooper.thread) {
                        bluetoothDevice.connectGatt(
                            context,
                            false,
                            midiCallback,
                            BluetoothDevice.TRANSPORT_LE
                        )
                    } else {
                        // Posting means the method returns before connectGatt runs; the connection
                        // starts when the main looper reaches it.
                        handler.post {
                            bluetoothDevice.connectGatt(
                                context,
                                false,
                                midiCallback,
                                BluetoothDevice.TRANSPORT_LE
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Same as the MidiOutputDevice overload below; both are handed to the callback, which finds
     * the link to close.
     */
    fun disconnectDevice(midiInputDevice: MidiInputDevice) {
        midiCallback.disconnectDevice(midiInputDevice)
    }

    fun setOnMidiDeviceAttachedListener(listener: OnMidiDeviceAttachedListener?) {
        midiCallback.setOnMidiDeviceAttachedListener(listener)
    }

    fun setOnMidiDeviceDetachedListener(listener: OnMidiDeviceDetachedListener?) {
        midiCallback.setOnMidiDeviceDetachedListener(listener)
    }

    @SuppressLint("MissingPermission")
    fun startScanDevice() {
        Log.d(
            "ray startScanDevice",
            "启动扫描 适配器为null:" + (bluetoothAdapter == null)
        )
        Logger.log(
            "startScanDevice启动扫描 适配器为null:" + (bluetoothAdapter == null),
            Log.ASSERT
        )
        // Without an adapter, or with Bluetooth off (no LE scanner), the call does nothing and
        // isScanning keeps its old value.
        if (bluetoothAdapter == null) return
        val scanner = bluetoothAdapter.bluetoothLeScanner ?: return
        isScanning = true
        // The scan filters come from BleMidiDeviceUtils, CALLBACK_TYPE_ALL_MATCHES reports every
        // matching advertisement, and low-latency mode trades power for speed.
        scanner.startScan(
            BleMidiDeviceUtils.getBleMidiScanFilters(context),
            ScanSettings.Builder().setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            scanCallback
        )
    }

    @SuppressLint("MissingPermission")
    fun stopScanDevice() {
        // With no adapter or no LE scanner, the safe calls do nothing, yet isScanning is still set
        // to false.
        val scanner = bluetoothAdapter?.bluetoothLeScanner
        Logger.log("stop scan callback", Log.ASSERT)
        // Flushing first hands any results the controller still holds to scanCallback before the
        // scan ends.
        scanner?.flushPendingScanResults(scanCallback)
        scanner?.stopScan(scanCallback)
        isScanning = false
    }

    /**
     * Connections are shut down through the callback before scanning stops.
     */
    fun terminate() {
        midiCallback.terminate()
        stopScanDevice()
    }

    fun disconnectDevice(midiOutputDevice: MidiOutputDevice) {
        midiCallback.disconnectDevice(midiOutputDevice)
    }
}
