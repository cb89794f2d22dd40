/*
 * Reply to a user-info request: a user code, access and refresh tokens, nickname and avatar, typed
 * as ClariiResponseData.
 */
package com.quabeno.clarii.net.body.getUserInfo

import com.quabeno.clarii.net.body.ClariiResponseData

data class GetUserInfoResponseBody(
    val usercode: String,
    val accesstoken: String,
    val refreshtoken: String,
    val nickname: String,
    val avatar: String
) : ClariiResponseData()
