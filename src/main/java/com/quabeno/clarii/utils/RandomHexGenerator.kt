/*
 * Produces length bytes from SecureRandom as 2 * length lowercase hex characters; for example, 16
 * bytes give 32 characters.
 */
package com.quabeno.clarii.utils

import java.security.SecureRandom
import java.util.Locale

object RandomHexGenerator {
    fun generateHex(length: Int): String {
        val random = SecureRandom()
        val bytes = ByteArray(length)
        random.nextBytes(bytes)

        val hexBuilder = StringBuilder()
        for (byte in bytes) {
            hexBuilder.append(String.format("%02X", byte))
        }
        return hexBuilder.toString().lowercase(Locale.ROOT)
    }
}
