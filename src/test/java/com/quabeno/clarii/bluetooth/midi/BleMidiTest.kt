/*
 * Drives the BLE MIDI client end to end against an Instrument, which plays the device through
 * Robolectric's Bluetooth shadows. Each test builds a fresh client in setUp and installs it as the
 * shared instance. Every status and connect-state callback is recorded as a short string in
 * events, so waits and assertions can match on text such as "change SN12345 80". The scan and
 * connect helpers replay the app's order: a scan must report the device before connectByAddress,
 * and each GATT connection only proceeds once Instrument.connect reports it as up. Tests then push
 * notifications or inspect the writes the instrument recorded.
 */
package com.quabeno.clarii.bluetooth.midi

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import com.quabeno.clarii.ClariiApplication
import com.quabeno.clarii.bluetooth.midi.central.BleMidiManager
import com.quabeno.clarii.bluetooth.midi.Instrument.Companion.waitUntil
import com.quabeno.clarii.bluetooth.midi.constant.DeviceConstant
import com.quabeno.clarii.bluetooth.midi.device.DeviceData
import com.quabeno.clarii.bluetooth.midi.device.MidiDeviceStatus
import com.quabeno.clarii.bluetooth.midi.listener.OnDeviceConnectStateListener
import com.quabeno.clarii.bluetooth.midi.listener.OnDeviceStatusListener
import com.quabeno.clarii.bluetooth.midi.listener.OnMidiActionListener
import com.quabeno.clarii.bluetooth.midi.util.MidiDeviceClient
import com.quabeno.clarii.utils.HexUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class BleMidiTest {
    private lateinit var instrument: Instrument
    private lateinit var client: MidiDeviceClient
    /**
     * A copy-on-write list, because listener callbacks can come from the instrument's read-reply
     * threads while the test thread reads the list.
     */
    private val events = CopyOnWriteArrayList<String>()

    @Before
    fun setUp() {
        instrument = Instrument()
        client = MidiDeviceClient()
        // Assigned before any listener or scan, so code that reaches the client through the shared
        // instance talks to this one.
        MidiDeviceClient.instance = client
        client.addDeviceStatusListener(object : OnDeviceStatusListener {
            // The battery is part of the string so waits can tell the first report after
            // connecting (80) from a later notification (42).
            override fun onDeviceChange(device: DeviceData?) { events += "change ${device?.serialNo} ${device?.battery}" }
            override fun onMidiInputDeviceAttached(device: DeviceData?) { events += "attached" }
            override fun onMidiInputDeviceDetached(device: DeviceData?) { events += "detached" }
        })
        client.addOnDeviceConnectStateListener(object : OnDeviceConnectStateListener {
            override fun onSuccess() { events += "success" }
            override fun onFaliure() { events += "failure" }
            override fun onDisconnect() { events += "outside disconnect" }
        })
    }

    /** The instrument advertises; a scan started then reports it. */
    private fun scan() {
        shadowOf(instrument.adapter.bluetoothLeScanner).addScanResult(instrument.scanResult(-60))
        client.startScanBleDevice()
        // The device list fills asynchronously, and waitUntil keeps the main looper running until
        // it does.
        waitUntil { client.getAllDevices().isNotEmpty() }
    }

    /** Connects as the app does: the MIDI connection first, then the one that reads the device. */
    private fun connect(): DeviceData {
        scan()
        client.connectByAddress(instrument.address)
        // Reporting the first connection as up is what the next wait relies on for the app to open
        // the second one.
        instrument.connect(instrument.gatts[0])
        waitUntil { instrument.gatts.size == 2 }
        instrument.connect(instrument.gatts[1])
        // The serial number comes from the 2A25 read, and 80 is the single byte of the battery
        // characteristic's initial "P".
        waitUntil { events.contains("change SN12345 80") }
        // MIDI on both connections, battery on the reading one
        waitUntil { instrument.subscribed.size == 3 }
        // The !! fails the test if the client holds no current device.
        return client.currentData!!
    }

    @Test
    fun scanAddsTheInstrumentWithItsManufacturerDataAndDropsFarOnes() {
        // A second instrument at another address, advertised at -90 against -60 for the first;
        // single() below requires the client to have dropped it.
        val far = Instrument("C0:11:22:33:44:66")
        shadowOf(instrument.adapter.bluetoothLeScanner).addScanResult(far.scanResult(-90, of = far.device))
        scan()
        val found = client.getAllDevices().single()
        assertEquals(instrument.address, found.address)
        // These come from the manufacturer data built by scanResult: the default type "02" and
        // colour '2' come back unchanged.
        assertEquals(listOf("01", "02", "2"), listOf(found.family, found.type, found.color))
        assertTrue(client.isBleScanning())
    }

    @Test
    fun scanWithBluetoothSwitchedOffDoesNothing() {
        shadowOf(instrument.adapter).setEnabled(false)
        shadowOf(instrument.adapter).setBleScanAlwaysAvailable(false)
        // The manager is driven directly so its isScanning flag can be read after the refused
        // start.
        val manager = BleMidiManager(ClariiApplication.context)
        manager.startScanDevice()
        assertFalse(manager.isScanning)
    }

    @Test
    fun connectingReadsSerialNumberAndVersionsAndReportsTheDevice() {
        val device = connect()
        assertEquals(MidiDeviceStatus.CONNECTION, device.connection)
        // The instrument's reads map as follows: 2A25 gives the serial number, 2A26 and 2A28 the
        // OS and Bluetooth versions, and the vendor characteristic in the Quabeno service the
        // release version.
        assertEquals(listOf("SN12345", "1.0.7", "5.2", "1.3.0"),
            listOf(device.serialNo, device.osVersion, device.bluetoothVersion, device.releaseVersion))
        // attached comes from the status listener and success from the connect-state listener, and
        // both must have fired while connecting.
        assertTrue(events.containsAll(listOf("attached", "success")))
    }

    @Test
    fun incomingPacketsReachTheMidiListenersAsWholeMessages() {
        connect()
        val heard = CopyOnWriteArrayList<String>()
        client.addOnMidiActionListener(object : OnMidiActionListener {
            override fun onMidiNoteOn(deviceId: String?, channel: Int, note: Int, velocity: Int) { heard += "on $note $velocity" }
            override fun onMidiNoteOff(deviceId: String?, channel: Int, note: Int, velocity: Int) { heard += "off $note" }
            override fun onMidiControlChange(deviceId: String?, channel: Int, controller: Int, value: Int) { heard += "cc $controller $value" }
            override fun onMidiProgramChange(deviceId: String?, channel: Int, program: Int) { heard += "pc $program" }
            override fun onMidiSystemExclusive(deviceId: String?, data: ByteArray?) { heard += "sysex " + HexUtils.bytesToHex(data) }
        })
        val midi = DeviceConstant.UUID_MIDIIO_CHAR
        // note on, then running status with its own timestamp byte: the second note is a note off
        instrument.notify(midi, 0x80, 0x81, 0x90, 0x3C, 0x40, 0x82, 0x3C, 0x00)
        // Second packet: control change 2 with value 0x50 = 80, then program change 5, each after
        // its own timestamp byte.
        instrument.notify(midi, 0x80, 0x83, 0xB0, 0x02, 0x50, 0x84, 0xC0, 0x05)
        // SysEx over two packets, F7 after its own timestamp byte
        instrument.notify(midi, 0x80, 0x85, 0xF0, 0x00, 0x21)
        // The continuation packet has a header byte but no timestamp before its data bytes 59 01;
        // dropping both headers and the timestamps gives F0 00 21 59 01 F7.
        instrument.notify(midi, 0x80, 0x59, 0x01, 0x87, 0xF7)
        // The sysex is the last message sent, so its second copy arriving marks that both
        // connections have delivered everything.
        waitUntil { heard.count { it.startsWith("sysex") } == 2 }
        // both connections subscribed to the MIDI characteristic, so each message arrives twice
        val expected = listOf("on 60 64", "off 60", "cc 2 80", "pc 5", "sysex F000215901F7")
        // Sorting compares the lists as multisets, since the copies from the two connections can
        // interleave.
        assertEquals((expected + expected).sorted(), heard.sorted())
    }

    @Test
    fun sentMidiIsFramedAsBleMidiPacketsOnTheCharacteristic() {
        val device = connect()
        assertTrue(client.sendMidiMsg(device, byteArrayOf(0x90.toByte(), 0x3C, 0x40)))
        val note = instrument.writesTo(DeviceConstant.UUID_MIDIIO_CHAR).last()
        // A single message fits in one packet: a header byte, a timestamp byte, then the three
        // MIDI bytes, 5 in all.
        assertEquals(5, note.size)
        // As signed bytes both are below zero, meaning their top bit is set, as BLE MIDI requires
        // for header and timestamp bytes.
        assertTrue(note[0] < 0 && note[1] < 0)
        assertEquals("903C40", HexUtils.bytesToHex(note.copyOfRange(2, 5)))

        // 7 + 20 + 1 = 28 bytes, too long for one 20-byte packet.
        val sysEx = HexUtils.hexToBytes("F0002159000102" + "00".repeat(20) + "F7")!!
        assertTrue(client.sendMidiMsg(device, sysEx))
        // drop(1) skips the note written above.
        val packets = instrument.writesTo(DeviceConstant.UUID_MIDIIO_CHAR).drop(1)
        // The first packet carries a header, a timestamp and 18 SysEx bytes. The second carries a
        // header, the remaining 9 data bytes, a timestamp and F7: 1 + 9 + 1 + 1 = 12.
        assertEquals(listOf(20, 12), packets.map { it.size })
        assertEquals("F0", HexUtils.bytesToHex(packets[0].copyOfRange(2, 3)))
        assertTrue(packets[1][packets[1].size - 2] < 0)
        assertEquals(0xF7.toByte(), packets[1].last())
    }

    @Test
    fun renameWritesTheRenameCharacteristic() {
        val device = connect()
        // single() below also requires exactly one write to reach the rename characteristic.
        assertTrue(client.writeDeviceName(device, "Bob".toByteArray()))
        assertEquals("Bob", String(instrument.writesTo(DeviceConstant.UUID_QUABENO_RENAME_CHAR).single()))
    }

    @Test
    fun batteryNotificationUpdatesTheLevel() {
        val device = connect()
        // One byte; only the reading connection subscribed to 2A19, so only it receives the
        // notification.
        instrument.notify("2A19", 42)
        waitUntil { events.contains("change SN12345 42") }
        assertEquals(42, device.battery)
    }

    @Test
    fun userDisconnectAndOutsideDisconnectAreToldApart() {
        val device = connect()
        client.disConnectDevice(device)
        // detached marks that the user disconnect has been handled.
        waitUntil { events.contains("detached") }
        assertEquals(MidiDeviceStatus.NONE, device.connection)
        // Both connections of this session must be closed.
        assertTrue(instrument.gatts.all { shadowOf(it).isClosed })
        assertTrue("outside disconnect" !in events)

        events.clear()
        // Reconnecting opens new connections, which the shadow lists after the two closed ones,
        // hence indices 2 and 3.
        client.connectDevice(device)
        instrument.connect(instrument.gatts[2])
        waitUntil { instrument.gatts.size == 4 }
        instrument.connect(instrument.gatts[3])
        waitUntil { events.contains("change SN12345 80") }
        // A drop the app did not ask for; the test expects exactly one onDisconnect report and the
        // state reset to NONE.
        shadowOf(instrument.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        waitUntil { events.contains("detached") }
        assertEquals(1, events.count { it == "outside disconnect" })
        assertEquals(MidiDeviceStatus.NONE, device.connection)
    }
}
