/*
 * Compares dotted version strings numerically and tidies nullable strings.
 */
package com.quabeno.clarii.utils

import android.text.TextUtils

object VersionUtils {
    /**
     * Returns -1, 0 or 1; an empty version sorts below a non-empty one, and the shorter list is
     * padded with "0", so "1.2" equals "1.2.0" and "1.10" is above "1.9".
     */
    fun compareVersions(version1: String, version2: String): Int {
        try {
            if (version1 == version2) {
                return 0
            }

            if (version1.isEmpty() && version2.isNotEmpty()) {
                return -1
            } else if (version1.isNotEmpty() && version2.isEmpty()) {
                return 1
            }

            val components1: MutableList<String?> = version1.split(".").toMutableList()
            val components2: MutableList<String?> = version2.split(".").toMutableList()

            val maxLength = maxOf(components1.size, components2.size)

            if (components1.size < components2.size) {
                while (components1.size < maxLength) {
                    components1.add("0")
                }
            } else {
                while (components2.size < maxLength) {
                    components2.add("0")
                }
            }

            for (i in 0 until maxLength) {
                val num1 = components1[i]?.toIntOrNull()
                // A non-numeric part reached before any difference ends the comparison with 0,
                // e.g. "1.a" against "1.b".
                val num2 = components2[i]?.toIntOrNull() ?: return 0

                if (num1 == null) {
                    return 0
                } else if (num1 > num2) {
                    return 1
                } else if (num1 < num2) {
                    return -1
                }
            }
            return 0
        } catch (e: Exception) {
            return 0
        }
    }

    fun isEqualIgnoreCase(str1: String?, str2: String?): Boolean {
        // Two nulls are equal; null never equals a non-null string.
        return if (str1 != null) str1.equals(str2, ignoreCase = true) else (str2 == null)
    }

    fun cleanString(string: String?): String {
        return cleanStringOrDefault(string, "")
    }
    fun cleanStringOrDefault(string: String?, placeHolderTxt: String): String {
        if (TextUtils.isEmpty(string)) {
            return placeHolderTxt
        }
        // Every "null" substring is removed, so "nullable" gives "able", and "null" alone gives an
        // empty string rather than the placeholder.
        return string?.replace("null", "") ?: placeHolderTxt
    }
}
