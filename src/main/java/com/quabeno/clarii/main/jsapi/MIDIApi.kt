/*
 * Lets a web page drive MIDI Bluetooth devices: each JavaScript-callable method takes a message
 * object and a completion handler. Most calls act on the MidiDeviceClient singleton and its
 * current device. Connection, scanning and sound-install state reach native observers through
 * three ViewModels, which are created the first time one is used. Only checkConnectSystemBluetooth
 * and getLastConnectedDeviceInfo answer through the handler; the other methods return without
 * calling it.
 */
package com.quabeno.clarii.main.jsapi

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import app.sound.MidiViewModel
import app.sound.SoundInstallViewModel
import app.sound.WebBridgeViewModel
import com.quabeno.clarii.ClariiApplication
import com.quabeno.clarii.bluetooth.midi.util.BleUtils
import com.quabeno.clarii.bluetooth.midi.util.MidiDeviceClient
import com.quabeno.clarii.database.ClariiDatabase
import com.quabeno.clarii.utils.AppPreferences
import com.quabeno.clarii.utils.HexUtils
import com.quabeno.clarii.utils.CompletionHandler
import logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Keeps the activity only to obtain ViewModels, so these ViewModels come from the activity's own
 * ViewModel store.
 */
class MIDIApi(
    private val main: ComponentActivity
) {
    // ViewModel 使用 lazy 延迟初始化
    private val midiViewModel: MidiViewModel by lazy {
        ViewModelProvider(main)[MidiViewModel::class.java]
    }
    private val installSoundViewModel: SoundInstallViewModel by lazy {
        ViewModelProvider(main)[SoundInstallViewModel::class.java]
    }
    private val systemViewModel: WebBridgeViewModel by lazy {
        ViewModelProvider(main)[WebBridgeViewModel::class.java]
    }

    @JavascriptInterface
    fun onOpenDeviceList(msg: Any, handler: CompletionHandler<String>) {
        // postValue can be called off the main thread, which is where JavascriptInterface methods
        // run; setValue would throw there.
        midiViewModel.connectingState.postValue(true)
    }

    @JavascriptInterface
    fun connectDevice(msg: Any, handler: CompletionHandler<String>) {
        if (msg is JSONObject) {
            // Kotlin's index operator calls JSONObject.get, which throws JSONException when the
            // key is missing, so the type check only filters out non-string values.
            val uuid = msg["uuid"]
            if (uuid is String) {
                MidiDeviceClient.instance.connectByAddress(uuid)
            }
        }
    }

    @JavascriptInterface
    fun disconnectDevice(msg: Any, handler: CompletionHandler<String>) {
        // Auto-connect is switched off before the current device is disconnected.
        midiViewModel.setAutoConnect(false)
        val currentData = MidiDeviceClient.instance.getCurrentData()
        MidiDeviceClient.instance.disConnectDevice(currentData)
    }

    @JavascriptInterface
    fun changeName(msg: Any, handler: CompletionHandler<String>) {
        if (msg is JSONObject) {
            val name = msg["name"]
            if (name is String) {
                // The name goes to the device as UTF-8 bytes. Only when writeDeviceName returns
                // true is the cached device renamed and handed to the ViewModel, so a failed write
                // leaves local data unchanged.
                if (MidiDeviceClient.instance.writeDeviceName(
                        MidiDeviceClient.instance.getCurrentData(),
                        name.toByteArray(Charsets.UTF_8)
                    )
                ) {
                    // 设备名写入成功后同步本地数据
                    val currentData = MidiDeviceClient.instance.getCurrentData()
                    if (currentData != null) {
                        MidiDeviceClient.instance.getCurrentData()?.name = name
                        midiViewModel.updateDevice(currentData)
                    }
                }
            }
        }
    }

    @JavascriptInterface
    fun enableBleCompatibleMethod(msg: Any, handler: CompletionHandler<Any>) {
        Logger.log("enableBleCompatibleMethod()", 8)
        Log.d("BLE SERVICE", "enableBleCompatibleMethod")
        // Nothing happens when the MIDI service is supported. Otherwise scanning stops and every
        // device is closed before the scan restarts, so devices are found again only after
        // compatibility mode is on.
        if (!BleUtils.isSupportMidiService()) {
            BleUtils.enableBleCompatibleMethod()
            MidiDeviceClient.instance.stopScanDevice()//停止扫描
            MidiDeviceClient.instance.closeAllDeviceByType()//断开所有设备
            MidiDeviceClient.instance.startScanDevice()//重新扫描
        }
    }

    @JavascriptInterface
    @SuppressLint("MissingPermission")
    fun checkConnectSystemBluetooth(msg: Any, handler: CompletionHandler<Any>) {
        // The result starts as false, so a missing current device, a missing Bluetooth service or
        // any exception (such as a SecurityException from bondedDevices) still answers
        // {"isConnectSystemBluetooth": false}.
        var isConnectSystemBluetooth = false
        try{
            val mac = MidiDeviceClient.instance.getCurrentData()?.address
            if (mac != null) {
                val bluetoothManager = ClariiApplication.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                if (bluetoothManager != null) {
                    // True only when the current device's address equals the address of a device
                    // bonded with the system Bluetooth adapter.
                    for (device in bluetoothManager.adapter.bondedDevices) {
                        if (device.address == mac){
                            isConnectSystemBluetooth = true
                            break
                        }
                    }
                }
            }
        }catch (e : Exception){
            e.printStackTrace()
        }
        val json = JSONObject()
        json.put("isConnectSystemBluetooth", isConnectSystemBluetooth)
        handler.onResult(json)
    }

    @JavascriptInterface
    fun sendMsg(msg: Any, handler: CompletionHandler<String>) {
        if (msg is JSONObject) {
            // This shadows the parameter. The string is hex text, turned into raw bytes by
            // HexUtils.hexToBytes before it is sent to the current device.
            val msg = msg["msg"]
            if (msg is String) {
                Log.e("msg", msg)
                Logger.log(msg, 8)
                MidiDeviceClient.instance.sendMidiMsg(
                    MidiDeviceClient.instance.getCurrentData(),
                    HexUtils.hexToBytes(msg)
                )
            }
        }
    }

    @JavascriptInterface
    fun getLastConnectedDeviceInfo(msg: Any, handler: CompletionHandler<Any>) {
        val lastConnectAddress = AppPreferences.lastConnectAddress
        // When no address is stored, the handler is never called, but the two state updates at the
        // end still run.
        if (lastConnectAddress.isNotEmpty()) {
            // The lookup runs in a new IO coroutine, so the method returns, and the URL and
            // scanning updates fire, before any result arrives. The handler is called later, and
            // only when a matching row exists.
            CoroutineScope(Dispatchers.IO).launch {
                val userDao = ClariiDatabase.Companion.getInstance().getDeviceDao()
                // The row is found by the stored last-connect address, its MAC address.
                val device = userDao.getDeviceByAddress(lastConnectAddress)
                if (device != null) {
                    val json = JSONObject()
                    // Type codes map to names, for example "03" gives "pro"; an unknown code falls
                    // back to "mini", the same as "02".
                    when (device.type) {
                        "02" -> {
                            json.put("type", "mini")

                        }

                        "01" -> {

                            json.put("type", "r1")
                        }

                        "03" -> {


                            json.put("type", "pro")
                        }

                        else -> {
                            json.put("type", "mini")
                        }
                    }
                    json.put("name", device.name)
                    json.put("uuid", device.macAddress)
                    json.put("snCode", device.snCode)
                    // Codes "1" to "4" map to color names; any other value, null included, gives
                    // "white".
                    when (device.color) {
                        "1" -> json.put("color", "white")
                        "2" -> json.put("color", "black")
                        "3" -> json.put("color", "purple")
                        "4" -> json.put("color", "gold")
                        else -> json.put("color", "white")
                    }
                    json.put("family", device.family)
                    handler.onResult(json)
                }
            }
        }
        // These updates run on the calling thread every time, whatever the database lookup finds.
        systemViewModel.triggerUrlStateUpdate()
        midiViewModel.visibleScanningState.postValue(true)
    }

    @JavascriptInterface
    fun installSound(msg: Any, handler: CompletionHandler<String>) {
        if (msg is JSONObject) {
            installSoundViewModel.handleWebMessage(msg)
        }
    }
}
