/*
 * Shares the latest posted SoundStatus across all installs.
 */
package app.sound

import androidx.lifecycle.MutableLiveData

object InstallStatusHolder {
    val statusLiveData = MutableLiveData<SoundStatus>()
}
