/*
 * Prepay request payload naming the purchase channel and commodity code.
 */
package com.quabeno.clarii.net.body.prepay

import com.quabeno.clarii.net.body.ClariiRequestBody

data class PrepayRequestBody(
    // 购买渠道
    val channel: Int,
    // 商品代码
    val commodityCode: String
) : ClariiRequestBody()
