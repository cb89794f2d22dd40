/*
 * Stand-in for WeChat pay (billing, not rebuilt here): every payment request answers unpaid, as
 * WeChat reports a payment the user cancelled (errCode -2), through the app's pay-result channel.
 * Only a test's own call may set another answer (nextErrCode).
 */
package com.quabeno.clarii.utils

object WeChatPayManager {
    /** For tests only: the errCode of the next answers. */
    var nextErrCode = -2

    fun sendPayRequest(partnerId: String, prepayId: String, timeStamp: String, nonceStr: String, sign: String) {
        PayEvents.postResult(mutableMapOf("channel" to 1, "code" to nextErrCode, "message" to ""))
    }
}
