/*
 * Response payload holding only a caninstall flag, as a ClariiResponseData.
 */
package com.quabeno.clarii.net.body.checkcaninstall

import com.quabeno.clarii.net.body.ClariiResponseData

data class CheckCanInstallSoundResponseBody(
    val caninstall: Boolean
) : ClariiResponseData()
