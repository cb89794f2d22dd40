/*
 * True when the configuration's first locale has the language code "zh", whatever its region or
 * script.
 */
package com.quabeno.clarii.utils

import android.content.Context

object LocaleUtils {
    fun isChineseLocale(context: Context): Boolean =
        context.resources.configuration.locales[0].language == "zh"
}
