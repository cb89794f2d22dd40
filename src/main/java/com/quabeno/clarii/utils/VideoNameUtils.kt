/*
 * Names a video file after the last segment of its address, falling back to its MD5 key when the
 * path has none.
 */
package com.quabeno.clarii.utils

import android.net.Uri

object VideoNameUtils {
    /** The last path segment of the address, without its query. */
    fun fileNameOf(url: String): String = Uri.parse(url).lastPathSegment ?: UrlHasher.hashKey(url)
}
