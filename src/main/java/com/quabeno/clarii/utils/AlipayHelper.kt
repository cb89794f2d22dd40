/*
 * Runs an Alipay payment through the SDK's PayTask and posts the outcome to PayEvents as a map
 * with a fixed channel of 2.
 */
package com.quabeno.clarii.utils

import android.app.Activity
import com.alipay.sdk.app.PayTask

object AlipayHelper {

    fun payAndPostResult(activity: Activity, zfborderString: String) {
        val payTask = PayTask(activity)
        val result = payTask.payV2(zfborderString, true)

        val map = mutableMapOf<String, Any>()
        map["channel"] = 2
        // A missing resultStatus or memo becomes an empty string.
        map["code"] = result["resultStatus"] ?: ""
        map["message"] = result["memo"] ?: ""


        PayEvents.postResult(map)
    }

    /**
     * payV2 blocks until the payment ends, so it runs on a new thread, and the event is posted
     * from that thread.
     */
    fun startPay(activity: Activity, zfborderString: String) {
        Thread {
            payAndPostResult(activity, zfborderString)
        }.start()
    }
}
