/*
 * Turns an address into a fixed-length hex key.
 */
package com.quabeno.clarii.utils

import java.security.MessageDigest

/**
 * toByteArray uses UTF-8, and each digest byte prints as two hex digits (negative bytes too), so
 * the key is always 32 characters.
 */
object UrlHasher {
    /** The MD5 of the address as lowercase hex: a stable file name for it. */
    fun hashKey(url: String): String =
        MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
}
