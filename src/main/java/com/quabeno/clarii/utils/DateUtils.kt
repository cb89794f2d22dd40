/*
 * Formats and parses times with Locale.ROOT, so digits and month names do not follow the device's
 * language. A new formatter is made on each call.
 */
package com.quabeno.clarii.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {
    const val SECOND_IN_MILLIS = 1000L

    fun formatNow(pattern: String): String = SimpleDateFormat(pattern, Locale.ROOT).format(Date())

    /** The time that text stands for in the given pattern, in the device's time zone; 0 if unreadable. */
    fun parseToMillis(text: String, pattern: String): Long =
        try {
            SimpleDateFormat(pattern, Locale.ROOT).parse(text)?.time ?: 0L
        } catch (e: Exception) {
            0L
        }
}
