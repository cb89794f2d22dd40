/*
 * Maps app-relative paths into filesDir and makes their folders; nothing here creates or writes a
 * file. Leading slashes are trimmed, so "/videos/a" and "videos/a" give the same path.
 */
package com.quabeno.clarii.utils

import com.quabeno.clarii.ClariiApplication
import java.io.File

/**
 * Paths under the app's own files folder: downloaded sounds, videos and debug files.
 */
object FileStorage {
    val instance: FileStorage get() = this

    /** The absolute path of a path relative to the app's files folder. */
    fun resolvePath(relative: String): String =
        File(ClariiApplication.context.filesDir, relative.trimStart('/')).absolutePath

    /** Where a downloaded sound is kept, by the hash of its address. */
    fun getSoundFontPath(hashKey: String): String = ensureFile(resolvePath("soundfont/$hashKey"))

    /** Makes the file's folder; with replace, an existing file is deleted first. */
    fun ensureFile(path: String, replace: Boolean = false): String {
        val file = File(path)
        file.parentFile?.mkdirs()
        // With replace set, a file that does not exist leaves delete with nothing to do.
        if (replace) file.delete()
        return path
    }
}
