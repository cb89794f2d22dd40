/*
 * Response payload giving a bisName with its url and version, plus integer result and refreshMode
 * fields.
 */
package com.quabeno.clarii.net.body.checkfrontendpackage

import com.quabeno.clarii.net.body.ClariiResponseData

data class CheckFrontendPackageResponseBody(
    val bisName: String,
    val url: String,
    val result: Int,
    val refreshMode: Int,
    val version: String
) : ClariiResponseData()
