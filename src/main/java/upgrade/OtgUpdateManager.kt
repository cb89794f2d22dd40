/*
 * Posts an OTG update request's JSON to the storage upgrade LiveData, where its observers take it
 * up.
 */
package upgrade

import org.json.JSONObject
import viewmodel.FirmwareEvents

/** Firmware.versionUpdateByOtg: hands the request to MainActivity, which opens StorageUpgradeActivity. */
object OtgUpdateManager {
    fun getInstance() = this

    fun update(msg: JSONObject) = FirmwareEvents.storageUpgrade().postValue(msg)
}
