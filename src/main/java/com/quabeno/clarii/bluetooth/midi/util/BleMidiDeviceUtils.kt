package com.quabeno.clarii.bluetooth.midi.util

import android.bluetooth.le.ScanFilter
import android.content.Context
import android.os.ParcelUuid
import com.quabeno.clarii.R

object BleMidiDeviceUtils {

    /**
     * One filter per service UUID in R.array.uuidListForService, so the scan reports only devices
     * that advertise the BLE MIDI service.
     */
    @JvmStatic
    fun getBleMidiScanFilters(context: Context): List<ScanFilter> {
        return context.resources.getStringArray(R.array.uuidListForService).map {
            ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(it)).build()
        }
    }
}
