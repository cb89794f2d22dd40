/*
 * Both values are hex text without spaces: the prefix is one byte and the code six.
 */
package com.quabeno.clarii.utils

/**
 * Fixed head of the instrument's System Exclusive messages: F0, then the code (manufacturer id
 * 00 21 59 and 00 01 00) that comes before the device type byte at index 7. The XOR checksum
 * covers the code onwards, as it does in BleUtils' sound commands.
 */
object ConstantsHolder {
    fun getPrefix(): String = "F0"

    fun getCode(): String = "002159000100"
}
