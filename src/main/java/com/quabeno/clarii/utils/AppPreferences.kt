/*
 * Exposes typed accessors over the shared key-value store for consent flags, offline-package
 * settings, user strings and per-device Bluetooth details. Each accessor reads or writes the store
 * directly on every call and holds nothing in memory, so a value reflects the store at call time.
 * Several methods are aliases that delegate to another accessor and so share its key. Per-device
 * values are stored under a key prefix followed by the device address.
 */
package com.quabeno.clarii.utils

import com.wellaria.huolala.offline.webview.utils.OfflinePackageFiles
import com.wellaria.huolala.offline.webview.utils.OfflinePackages

object AppPreferences {
    /**
     * Keys ending in an underscore are prefixes, which the per-device accessors below complete
     * with a device address.
     */
    private const val KEY_AGREED = "sp_key_agreed"
    private const val KEY_BLE_VERSION = "sp_key_ble_version_"
    private const val KEY_LAST_CONNECT_ADDRESS = "sp_key_last_connect_address"
    private const val KEY_OS_VERSION = "sp_key_os_version_"
    private const val KEY_PRIVACY_POLICY = "sp_key_privacy_policy"
    private const val KEY_RELEASE_VERSION = "sp_key_release_version_"
    private const val KEY_RESUME_VERSION = "sp_key_resume_version"
    private const val KEY_SCAN_PERMISSION_DENIED = "sp_key_denied_scan_permission"
    private const val KEY_SECURE_SIZE = "sp_key_secure_size"
    private const val KEY_SN_NUMBER = "sp_key_sn_number_"
    private const val KEY_UNIQUE_ID = "sp_key_unique_id"
    private const val KEY_USE_OFFLINE = "sp_key_use_offline"
    private const val KEY_USER = "sp_key_user"
    private const val KEY_USER_AGREEMENT = "sp_key_user_agreement"
    private const val KEY_USER_EMAIL = "sp_key_email"
    private const val KEY_USER_HELP = "sp_key_help"
    private const val KEY_USER_WEIBO = "sp_key_weibo"
    private const val KEY_USE_OFFLINE_LOCAL = "sp_key_use_offline_local"
    private const val KEY_USER_CONTACT = "sp_key_contact"
    private const val KEY_USER_HOME = "sp_key_home_url"
    private const val KEY_USER_WECHAT = "sp_key_wechat"
    private const val KEY_USER_WEBSITE = "sp_key_website"

    private const val KEY_ACCOUNT_DELETION_NOTICE = "sp_key_account_deletion_notice"

    /**
     * Returned by resumeVersion while no value has been stored.
     */
    private const val DEFAULT_RESUME_VERSION = "1.2.0"
    /**
     * Used by offlineVersion when the installed version can't be read or comes back empty.
     */
    private const val DEFAULT_OFFLINE_VERSION = "2.6.95"

    /**
     * Always true, so offlineVersion depends only on the stored offline flag.
     */
    fun isOfflineAllowed(): Boolean {
        return true
    }

    /**
     * Created on first read as 16 random bytes written as 32 lowercase hex characters, then stored
     * so that later reads return the same value.
     */
    val uniqueId: String
        get() {
            // An empty result means no id has been stored yet.
            var uniqueId = KeyValueStore.getInstance().getString(KEY_UNIQUE_ID, "")
            if (uniqueId.isEmpty()) {
                uniqueId = RandomHexGenerator.generateHex(16)
                KeyValueStore.getInstance().putString(KEY_UNIQUE_ID, uniqueId)
            }
            return uniqueId
        }

    /**
     * Read with no explicit default, unlike most accessors here.
     */
    var user: String
        get() = KeyValueStore.getInstance().getString(KEY_USER)
        set(value) = KeyValueStore.getInstance().putString(KEY_USER, value)

    fun setUserEmail(value: String) {
        KeyValueStore.getInstance().putString(KEY_USER_EMAIL, value)
    }

    fun setUserWeibo(value: String) {
        KeyValueStore.getInstance().putString(KEY_USER_WEIBO, value)
    }

    fun setUserHome(value: String) {
        KeyValueStore.getInstance().putString(KEY_USER_HOME, value)
    }

    fun setUserHelp(value: String) {
        KeyValueStore.getInstance().putString(KEY_USER_HELP, value)
    }

    fun setUserContact(value: String) {
        KeyValueStore.getInstance().putString(KEY_USER_CONTACT, value)
    }

    fun setUserWechat(value: String) {
        KeyValueStore.getInstance().putString(KEY_USER_WECHAT, value)
    }

    fun setUserWebsite(value: String) {
        KeyValueStore.getInstance().putString(KEY_USER_WEBSITE, value)
    }

    /**
     * Reads 0 when never written.
     */
    var secureSize: Int
        get() = KeyValueStore.getInstance().getInt(KEY_SECURE_SIZE, 0)
        set(value) = KeyValueStore.getInstance().putInt(KEY_SECURE_SIZE, value)

    fun isAgreed(): Boolean {
        return KeyValueStore.getInstance().getBoolean(KEY_AGREED, false)
    }

    fun setAgreed(value: Boolean) {
        KeyValueStore.getInstance().putBoolean(KEY_AGREED, value)
    }

    /**
     * Defaults to true, so offline packages stay on until they are turned off.
     */
    fun isUseOffline(): Boolean {
        return KeyValueStore.getInstance().getBoolean(KEY_USE_OFFLINE, true)
    }

    fun setUseOffline(value: Boolean) {
        KeyValueStore.getInstance().putBoolean(KEY_USE_OFFLINE, value)
    }

    fun setUseOfflineLocal(value: Boolean) {
        KeyValueStore.getInstance().putBoolean(KEY_USE_OFFLINE_LOCAL, value)
    }


    // 离线包版本：读取失败或为空时使用默认版本，未启用离线时返回空串
    val offlineVersion: String get() {
        if (isUseOffline() && isOfflineAllowed()) {
            var ver = ""
            try {
                // Only the first entry of the package-name list is queried; any exception,
                // including one from an empty list, leaves ver empty.
                ver = OfflinePackageFiles.installedVersion(OfflinePackages.NAMES[0])
            } catch (e: java.lang.Exception) {
            }
            // A failed read therefore yields the default version rather than an empty string.
            if (ver.isEmpty()) {
                ver = DEFAULT_OFFLINE_VERSION
            }
            return ver
        }
        // An empty string means offline use is off, which sets it apart from the default version
        // returned when it is on.
        return ""
    }

    val resumeVersion: String get() {
        return KeyValueStore.getInstance().getString(KEY_RESUME_VERSION, DEFAULT_RESUME_VERSION)
    }

    /**
     * Defaults to an empty string when never saved.
     */
    val userAgreement: String get() {
        return KeyValueStore.getInstance().getString(KEY_USER_AGREEMENT, "")
    }

    fun setUserAgreement(value: String) {
        KeyValueStore.getInstance().putString(KEY_USER_AGREEMENT, value)
    }

    val privacyPolicy: String get() {
        return KeyValueStore.getInstance().getString(KEY_PRIVACY_POLICY, "")
    }

    fun setPrivacyPolicy(value: String) {
        KeyValueStore.getInstance().putString(KEY_PRIVACY_POLICY, value)
    }

    fun setAccountDeletionNotice(value: String) {
        KeyValueStore.getInstance().putString(KEY_ACCOUNT_DELETION_NOTICE, value)
    }

    fun setResumeVersion(value: String) {
        KeyValueStore.getInstance().putString(KEY_RESUME_VERSION, value)
    }

    var lastConnectAddress: String
        set(address) {
        KeyValueStore.getInstance().putString(KEY_LAST_CONNECT_ADDRESS, address)
    }

        get() {
        return KeyValueStore.getInstance().getString(KEY_LAST_CONNECT_ADDRESS)
    }

    fun isScanPermissionDenied(): Boolean {
        return KeyValueStore.getInstance().getBoolean(KEY_SCAN_PERMISSION_DENIED, false)
    }

    fun setScanPermissionDenied(value: Boolean) {
        KeyValueStore.getInstance().putBoolean(KEY_SCAN_PERMISSION_DENIED, value)
    }

    /**
     * These six methods are aliases: each one delegates to, and so shares the key of, the accessor
     * it calls.
     */
    fun hasAgreedProtocol() = isAgreed()

    fun setAgreedProtocol(value: Boolean) = setAgreed(value)

    fun isBluetoothDenied() = isScanPermissionDenied()

    fun setBluetoothDenied(value: Boolean) = setScanPermissionDenied(value)

    fun isOfflineEnabled() = isUseOffline()

    fun setOfflineEnabled(value: Boolean) = setUseOffline(value)

    /** The code of the logged-in user, which UserManager keeps in [user]; empty when logged out. */
    fun getLoginToken() = user

    /**
     * Returns the stored privacyPolicy string, not the locale-chosen link in AgreementUrls.
     */
    fun getPrivacyUrl() = privacyPolicy

    /**
     * The key is the prefix plus macAddress exactly as passed, so the same address in upper and
     * lower case gives separate entries; an empty string is returned when nothing is stored.
     */
    fun getBleVersion(macAddress: String): String {
        return KeyValueStore.getInstance().getString(KEY_BLE_VERSION + macAddress, "")
    }

    fun setBleVersion(macAddress: String, version: String) {
        KeyValueStore.getInstance().putString(KEY_BLE_VERSION + macAddress, version)
    }

    /**
     * Uses the same prefix-plus-address keying as getBleVersion.
     */
    fun getReleaseVersion(macAddress: String): String {
        return KeyValueStore.getInstance().getString(KEY_RELEASE_VERSION + macAddress, "")
    }

    fun setReleaseVersion(macAddress: String, version: String) {
        KeyValueStore.getInstance().putString(KEY_RELEASE_VERSION + macAddress, version)
    }

    fun getOsVersion(macAddress: String): String {
        return KeyValueStore.getInstance().getString(KEY_OS_VERSION + macAddress, "")
    }

    fun setOsVersion(macAddress: String, version: String) {
        KeyValueStore.getInstance().putString(KEY_OS_VERSION + macAddress, version)
    }

    fun getSnNumber(macAddress: String): String {
        return KeyValueStore.getInstance().getString(KEY_SN_NUMBER + macAddress, "")
    }

    fun setSnNumber(macAddress: String, sn: String) {
        KeyValueStore.getInstance().putString(KEY_SN_NUMBER + macAddress, sn)
    }



}
