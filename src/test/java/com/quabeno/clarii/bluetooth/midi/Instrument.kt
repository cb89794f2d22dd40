/*
 * Plays a BLE MIDI instrument for the tests on top of Robolectric's Bluetooth shadows.
 * Construction enables the adapter and installs a connection interceptor, so every GATT the app
 * opens to the device passes through serve. serve loads the services and wraps the app's callback,
 * which lets the instrument see reads, writes and subscriptions. Reads are answered on a new
 * thread after 5 ms, writes land in writes, and descriptor writes that enable notifications land
 * in subscribed, which notify walks. The companion's waitUntil pumps the main looper so callbacks
 * posted there run while a test waits.
 */
package com.quabeno.clarii.bluetooth.midi

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.pm.PackageManager
import android.os.Looper
import com.quabeno.clarii.ClariiApplication
import com.quabeno.clarii.bluetooth.midi.constant.DeviceConstant
import com.quabeno.clarii.bluetooth.midi.util.BleUuidUtils.fromString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadow.api.Shadow
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The instrument behind Robolectric's Bluetooth shadows: it advertises the BLE MIDI service with
 * its manufacturer data, serves its GATT services to every connection the app opens, answers reads
 * a moment later as a device does, records writes, and notifies the connections that subscribed.
 */
class Instrument(val address: String = "C0:11:22:33:44:55") {
    /**
     * Taken from the application context, the way the app's own code gets it.
     */
    val adapter: BluetoothAdapter =
        ClariiApplication.context.getSystemService(BluetoothManager::class.java)!!.adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    /**
     * Each write's characteristic with a copy of its value, in arrival order; callbacks and the
     * test thread both touch the list.
     */
    val writes = CopyOnWriteArrayList<Pair<UUID, ByteArray>>()
    /** Connections that turned notifications on, with the characteristic. */
    val subscribed = CopyOnWriteArrayList<Pair<BluetoothGatt, UUID>>()
    /** Serves the sound install and firmware (OTA) services too. */
    var updates = false

    init {
        // The test that checks a switched-off adapter turns it off again after construction.
        shadowOf(ClariiApplication.context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        shadowOf(device).setName("Clarii")
        // Called for each connection the app opens to this device, so every connection gets its
        // own services and callback wrapper.
        shadowOf(device).setGattConnectionInterceptor { serve(it) }
    }

    /**
     * Every connection ever opened to the device, in order and including closed ones, so a
     * reconnect's connections follow the old indices.
     */
    val gatts: List<BluetoothGatt> get() = shadowOf(device).bluetoothGatts

    /** Advertising data: flags, the BLE MIDI service, manufacturer data (key 2750) and name. */
    fun scanResult(rssi: Int, type: String = "02", colour: Char = '2', of: BluetoothDevice = device): ScanResult {
        val service = UUID.fromString(DeviceConstant.UUID_MIDI_SERVICE)
        // BLE advertises 128-bit UUIDs least significant byte first; putting the low half and then
        // the high half in little-endian order reverses all 16 bytes.
        val uuid = java.nio.ByteBuffer.allocate(16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        // After the two key bytes come the family, the type and the colour, which the scan test
        // reads back as 01, 02 and 2.
        val maker = byteArrayOf(0xBE.toByte(), 0x0A, 0x30, 0x31) + type.toByteArray() + colour.code.toByte()
        // Each AD structure is a length, a type and data, and the length counts the type byte.
        // They are flags (2, 1, 6); the complete 128-bit UUID list (17 = 1 + 16, type 7);
        // manufacturer data (type 0xFF); and the complete local name (7 = 1 + 6 for "Clarii", type
        // 9).
        val record = byteArrayOf(2, 1, 6, 17, 7) + uuid + byteArrayOf((maker.size + 1).toByte(), 0xFF.toByte()) +
            maker + byteArrayOf(7, 9) + "Clarii".toByteArray()
        // of lets another instrument's device advertise this record, as the scan test does for the
        // far one.
        return ScanResult(of, ScanRecord.parseFromBytes(record), rssi, 0L)
    }

    fun notify(characteristic: String, vararg value: Int) {
        val uuid = fromString(characteristic)
        for ((gatt, subscribedTo) in subscribed) {
            val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
            // Closed connections and those subscribed to another characteristic get nothing; a
            // connection subscribed to two characteristics has two entries and is matched per
            // entry.
            if (subscribedTo != uuid || shadow.isClosed) continue
            // Finds the characteristic object this connection discovered; first() throws if it has
            // none with that UUID.
            val target = gatt.services.flatMap { it.characteristics }.first { it.uuid == uuid }
            val bytes = value.map { it.toByte() }.toByteArray()
            // Setting the value too keeps the characteristic in step for code that reads it there
            // rather than from the argument.
            target.value = bytes
            // Runs on the caller's thread, through the wrapper installed in serve.
            shadow.gattCallback.onCharacteristicChanged(gatt, target, bytes)
        }
    }

    /**
     * Reports the connection as established to its callback; the app's discovery and reads follow
     * from there.
     */
    fun connect(gatt: BluetoothGatt) = Shadow.extract<ShadowBluetoothGatt>(gatt).notifyConnection(address)

    fun writesTo(characteristic: String) = writes.filter { it.first == fromString(characteristic) }.map { it.second }

    private fun serve(gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        // The app's own callback, captured before the wrapper replaces it, so the wrapper can
        // forward to it.
        val app = shadow.gattCallback
        // Every connection gets the same services: BLE MIDI; device information (180A) with the
        // serial number and version strings; the vendor service with the release version and the
        // rename characteristic; and battery (180F).
        listOf(
            service(DeviceConstant.UUID_MIDI_SERVICE, characteristic(DeviceConstant.UUID_MIDIIO_CHAR, PROPERTY_READ or PROPERTY_WRITE_NO_RESPONSE or PROPERTY_NOTIFY, "")),
            service("180A", characteristic("2A25", PROPERTY_READ, "SN12345"), characteristic("2A26", PROPERTY_READ, "1.0.7"),
                characteristic("2A28", PROPERTY_READ, "5.2")),
            service(DeviceConstant.UUID_QUABENO_SERVICE, characteristic("55B4575E-4AC1-4715-A8B2-C16B891EEC13", PROPERTY_READ, "1.3.0"),
                characteristic(DeviceConstant.UUID_QUABENO_RENAME_CHAR, PROPERTY_WRITE, "")),
            service("180F", characteristic("2A19", PROPERTY_READ or PROPERTY_NOTIFY, "P")),
            *(if (updates) updateServices() else emptyArray()),
        ).forEach { service ->
            shadow.addDiscoverableService(service)
            // Allows notifications on every characteristic; subscriptions are only recorded
            // through the 2902 descriptor that notifying ones carry.
            service.characteristics.forEach { shadow.allowCharacteristicNotification(it) }
        }
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, v: ByteArray) = app.onCharacteristicChanged(g, c, v)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
            override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                // The reply comes from another thread 5 ms later rather than inside the read call,
                // as with a device.
                Thread { Thread.sleep(5); app.onCharacteristicRead(g, c, c.value, status) }.start()
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                // The value is copied because the same characteristic object carries the next
                // write.
                writes += c.uuid to c.value.copyOf()
                app.onCharacteristicWrite(g, c, status)
            }
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                // Only enabling counts; a write of any other value, such as disabling, leaves
                // subscribed as it is.
                if (d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) subscribed += g to d.characteristic.uuid
                app.onDescriptorWrite(g, d, status)
            }
        })
    }

    /**
     * Sound install and OTA services, added only when updates is set; their characteristics start
     * empty.
     */
    private fun updateServices(): Array<BluetoothGattService> {
        // c takes a UUID and passes its string form, so the UUID constants can be used as they
        // are.
        fun c(uuid: UUID, properties: Int) = characteristic("$uuid", properties, "")
        val notified = PROPERTY_WRITE or PROPERTY_NOTIFY
        return arrayOf(
            service("${DeviceConstant.SOUND_SERVICE_UUID}", c(DeviceConstant.SOUND_MESSAGE_UUID, notified),
                c(DeviceConstant.SOUND_CONTROL_UUID, notified), c(DeviceConstant.YMODEM_UUID, PROPERTY_NOTIFY),
                c(DeviceConstant.SOUND_DATA_UUID, PROPERTY_WRITE_NO_RESPONSE)),
            service("${DeviceConstant.OTA_SERVICE_UUID}", c(DeviceConstant.OTA_CONTROL_UUID, PROPERTY_WRITE),
                c(DeviceConstant.OTA_DATA_UUID, PROPERTY_WRITE)))
    }

    private fun service(uuid: String, vararg characteristics: BluetoothGattCharacteristic) =
        BluetoothGattService(fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach { addCharacteristic(it) } }

    private fun characteristic(uuid: String, properties: Int, value: String) =
        BluetoothGattCharacteristic(fromString(uuid), properties, 0).apply {
            setValue(value.toByteArray())
            // 2902 is the Client Characteristic Configuration descriptor through which the app
            // turns notifications on.
            if (properties and PROPERTY_NOTIFY != 0) addDescriptor(BluetoothGattDescriptor(fromString("2902"), 0))
        }

    companion object {
        /** Runs the main looper (its clock too) until the condition holds or 5 s have passed. */
        fun waitUntil(condition: () -> Boolean) {
            // A wall-clock deadline, since the looper's own clock is advanced by the loop itself.
            val end = System.currentTimeMillis() + 5000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                // Advances the main looper's clock by 10 ms and runs what became due, then sleeps
                // so background threads such as read replies can progress.
                ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS)
                Thread.sleep(5)
            }
        }

        /**
         * Runs the main looper forward by the given time.
         */
        fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }
}
