/*
 * Token refresh response data: the user ID and its access token.
 */
package com.quabeno.clarii.net.body.refreshtoken

import com.quabeno.clarii.net.body.ClariiResponseData

data class RefreshTokenResponseBody(
    // 用户的ID
    val usercode: String,
    // 访问Token
    val accesstoken: String
) : ClariiResponseData()
