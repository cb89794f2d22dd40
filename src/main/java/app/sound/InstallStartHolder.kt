package app.sound

import androidx.lifecycle.MutableLiveData

object InstallStartHolder {
    /**
     * True is posted when the page asks for a sound install.
     */
    val installStarted = MutableLiveData<Boolean>()
}
