/*
 * Opens the system dialer for a number and gives the device id and language tag. The constructor
 * is private, so showCallDialog is reached through instance.
 */
package com.quabeno.clarii.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.util.Locale

class PhoneUtils private constructor() {

    /** Opens the dialer with the number filled in. */
    fun showCallDialog(activity: Activity, phoneNumber: String) {
        // ACTION_DIAL only fills in the number and needs no call permission. The number follows
        // tel: as given, without encoding.
        activity.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")))
    }

    companion object {
        val instance = PhoneUtils()

        /** The id this installation sends as its device id, kept once generated. */
        val deviceId: String
            get() = AppPreferences.uniqueId

        /** The user's language as a BCP 47 tag, e.g. "zh-CN". */
        val localeTag: String
            get() = Locale.getDefault().toLanguageTag()
    }
}
