/*
 * Groups the LiveData behind the firmware update events; the OTA stream is InstallResultHolder's
 * own object, not one owned here.
 */
package viewmodel

import androidx.lifecycle.MutableLiveData
import app.sound.InstallResultHolder

/** Firmware update events for MainActivity. */
object FirmwareEvents {
    /**
     * Backs keepScreenOn(); nothing here sets it, so callers post through the MutableLiveData it
     * returns.
     */
    private val keepScreenOn = MutableLiveData<Boolean>()
    /**
     * Typed Any, so it can carry the page's JSONObject as OtgUpdateManager.update posts it.
     */
    private val storageUpgrade = MutableLiveData<Any>()

    /** OTA progress and results: {status, installStatus, progress} or {status, installStatus, errMsg}. */
    fun otaProgress() = InstallResultHolder.resultLiveData

    /** True while a firmware update runs. */
    fun keepScreenOn() = keepScreenOn

    /** An update request over the USB cable (the page's JSONObject); opens the storage upgrade screen. */
    fun storageUpgrade() = storageUpgrade
}
