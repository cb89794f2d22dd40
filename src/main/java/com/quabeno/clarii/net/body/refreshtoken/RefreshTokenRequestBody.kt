/*
 * Token refresh request payload pairing a user ID with its refresh token.
 */
package com.quabeno.clarii.net.body.refreshtoken

import com.quabeno.clarii.net.body.ClariiRequestBody

data class RefreshTokenRequestBody(
    // 用户的ID
    val usercode: String,
    // 刷新Token
    val refreshtoken: String
) : ClariiRequestBody()
