/*
 * Login reply holding the same five fields as GetUserInfoResponseBody: user code, both tokens,
 * nickname and avatar.
 */
package com.quabeno.clarii.net.body.loginverify

import com.quabeno.clarii.net.body.ClariiResponseData

data class LoginByVerifyCodeResponseBody(
    val usercode: String,
    val accesstoken: String,
    val refreshtoken: String,
    val nickname: String,
    val avatar: String
) : ClariiResponseData()
