/*
 * Request payload giving a bisName and its offlineVersion, as a ClariiRequestBody.
 */
package com.quabeno.clarii.net.body.checkfrontendpackage

import com.quabeno.clarii.net.body.ClariiRequestBody

data class CheckFrontendPackageRequestBody(
    val bisName: String,
    val offlineVersion: String
) : ClariiRequestBody()
