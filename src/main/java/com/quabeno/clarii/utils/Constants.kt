/*
 * Holds the speech-engine kinds and the default privacy-policy address from AgreementUrls.
 */
package com.quabeno.clarii.utils

object Constants {
    /** The speech engines whose token AliAuth fetches (see AgreementUrls.AsrEngine). */
    enum class AuthType { NLS, FUN_ASR }

    fun defaultPrivacyUrl(): String = AgreementUrls.privacyPolicyUrl
}
