/*
 * Reads a whole file into memory; a null path or any read error gives null.
 */
package com.quabeno.clarii.utils

import java.io.File

object FileUtils {
    /** The file's bytes, or null when it cannot be read. */
    fun readBytes(path: String?): ByteArray? =
        try {
            path?.let { File(it).readBytes() }
        } catch (e: Exception) {
            null
        }
}
