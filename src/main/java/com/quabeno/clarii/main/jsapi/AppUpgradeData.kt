/*
 * Holds one app upgrade offer: its type number, download address and description.
 */
package com.quabeno.clarii.main.jsapi

data class AppUpgradeData(
    val upgradeType: Int,
    val url: String, // 下载地址
    val desc: String // 更新描述
)
