/*
 * Picks the agreement and privacy-policy links by whether the application's locale is Chinese, and
 * builds a token endpoint for each speech-recognition engine from the API host.
 */
package com.quabeno.clarii.utils

import com.quabeno.clarii.ClariiApplication

/**
 * 集中管理协议与隐私政策链接。
 */
object AgreementUrls {
    /**
     * The locale is checked once, when the object initializes, so a later language change keeps
     * the earlier links until the process restarts.
     */
    private val SERVICE_AGREEMENT_URL = if (LocaleUtils.isChineseLocale(ClariiApplication.getApplicationInstance())) {
        "https://docs.example/agreement/service_agreement.html"
    } else {
        "https://docs.example/agreement/terms_of_use_agreement.html"
    }
    private val PRIVACY_POLICY_URL = if (LocaleUtils.isChineseLocale(ClariiApplication.getApplicationInstance())) {
        "https://docs.example/agreement/privacy_policy.html"
    } else {
        "https://docs.example/agreement/global_privacy_policy.html"
    }

    val serviceAgreementUrl: String
        get() = SERVICE_AGREEMENT_URL

    val privacyPolicyUrl: String
        get() = PRIVACY_POLICY_URL

    /**
     * 语音识别引擎配置，每个引擎类型都关联对应的token获取地址
     */
    enum class AsrEngine(val url: String) {
        NLS("${ApiHost.getHost()}/ai/token/get"),
        FUN_ASR("${ApiHost.getHost()}/ai/funars/token/get");
    }
}
