package com.quabeno.clarii.bluetooth.midi

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.quabeno.clarii.ClariiApplication
import com.quabeno.clarii.bluetooth.midi.util.MidiDeviceClient

/**
 * Started service that holds the MIDI device client while the app uses Bluetooth, so its
 * connection is kept with the app in the background.
 */
class BLEMidiService : Service() {

    override fun onCreate() {
        super.onCreate()
        MidiDeviceClient.instance
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun startMidiService() {
            ClariiApplication.context.startService(Intent(ClariiApplication.context, BLEMidiService::class.java))
        }

        fun stopService() {
            ClariiApplication.context.stopService(Intent(ClariiApplication.context, BLEMidiService::class.java))
        }
    }
}
