/*
 * Prepay result: WeChat prepay ID, nonce string, timestamp and signature, each held as text.
 */
package com.quabeno.clarii.net.body.prepay

import com.quabeno.clarii.net.body.ClariiResponseData

data class PrepayResponseBody(
    // 微信预支付ID
    val wxprepayid: String,
    // 随机字符串
    val wxnonceStr: String,
    // 时间戳
    val wxtimeStamp: String,
    // 微信的数字签名
    val wxsign: String
) : ClariiResponseData()
