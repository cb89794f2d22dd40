package app.sound

import androidx.lifecycle.MutableLiveData

object InstallResultHolder {
    /**
     * Results of a firmware install ({status, installStatus, errMsg}) are posted here.
     */
    val resultLiveData = MutableLiveData<Map<String, Any>>()
}
