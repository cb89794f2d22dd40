/*
 * Reply to a verify-code send, carrying only the verify_session_id string.
 */
package com.quabeno.clarii.net.body.getverify

import com.quabeno.clarii.net.body.ClariiResponseData

data class SendVerifyCodeResponseBody(
    val verify_session_id: String,
) : ClariiResponseData()
