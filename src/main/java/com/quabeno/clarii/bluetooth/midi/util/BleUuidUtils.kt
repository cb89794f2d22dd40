package com.quabeno.clarii.bluetooth.midi.util

import java.util.Locale
import java.util.UUID

/**
 * UUIDs in full and in the 16-bit short form of the Bluetooth base UUID (0000xxxx-0000-1000-8000-
 * 00805F9B34FB).
 */
object BleUuidUtils {

    /**
     * A 4-digit short form such as "180A" is expanded into the base UUID; anything else is read as
     * a full UUID.
     */
    @JvmStatic
    fun fromString(uuid: String): UUID {
        if (uuid.length == 4) {
            return UUID.fromString("0000$uuid-0000-1000-8000-00805F9B34FB")
        }
        return UUID.fromString(uuid)
    }

    /**
     * The whole UUID in upper case when full is true, else its 16-bit part (digits 5 to 8), such
     * as "2A19" for the battery level characteristic.
     */
    @JvmStatic
    fun getUuid(uuid: String, full: Boolean): String {
        val upper = uuid.uppercase(Locale.ROOT)
        return if (full) upper else upper.substring(4, 8)
    }
}
