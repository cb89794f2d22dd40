/*
 * Request payload naming the account a verify code is sent to, with an Int type.
 */
package com.quabeno.clarii.net.body.getverify

data class SendVerifyCodeRequestBody(
    val type: Int,
    val account: String
)
