package com.quabeno.clarii.net.body.settings

import com.quabeno.clarii.net.body.ClariiResponseData

/**
 * Every field is non-null; the offline switch is a String, not a Boolean, and secureSize is the
 * only Int.
 */
data class SettingsResponseBody(
    // 离线模式开关
    val offlineswitch: String,
    // 首页地址
    val homeurl: String,
    // 用户协议内容
    val useragreement: String,
    // 隐私政策内容
    val privacypolicy: String,
    // 注销须知内容
    val accountdeletionnotice: String,
    // 关于我们
    val aboutus: String,
    // 帮助中心
    val help: String,
    // 联系方式
    val contact: String,
    // 客服邮箱
    val email: String,
    // 微信客服
    val wechat: String,
    // 微博客服
    val weibo: String,
    // 官方网站
    val website: String,
    val secureSize: Int,
    // 版本号
    val resumeVersion: String
) : ClariiResponseData()
