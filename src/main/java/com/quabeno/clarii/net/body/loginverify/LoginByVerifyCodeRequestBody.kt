/*
 * Login request that pairs the account and type with the verify code and its verify session id,
 * sent as a ClariiRequestBody.
 */
package com.quabeno.clarii.net.body.loginverify

import com.quabeno.clarii.net.body.ClariiRequestBody

data class LoginByVerifyCodeRequestBody(
    val type: Int,
    val account: String,
    val verifyCode: String,
    val verifySessionId: String
) : ClariiRequestBody()
