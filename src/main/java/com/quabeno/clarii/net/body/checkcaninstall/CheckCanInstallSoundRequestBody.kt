/*
 * Request payload pairing an sn with a soundcode, as a ClariiRequestBody.
 */
package com.quabeno.clarii.net.body.checkcaninstall

import com.quabeno.clarii.net.body.ClariiRequestBody

data class CheckCanInstallSoundRequestBody(
    val sn: String,
    val soundcode: String
) : ClariiRequestBody()
