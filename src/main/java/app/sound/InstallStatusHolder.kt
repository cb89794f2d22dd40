package app.sound

import androidx.lifecycle.MutableLiveData as u_2

object InstallStatusHolder {
    /**
     * Download and install updates for every sound are posted here.
     */
    val statusLiveData = u_2<SoundStatus>()
}
