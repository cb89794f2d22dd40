/*
 * Returns InstallStatusHolder's LiveData itself, so observers see every status posted there.
 */
package viewmodel

import app.sound.InstallStatusHolder

/** The sound install status as MainActivity observes it. */
object SoundInstallEvents {
    fun progress() = InstallStatusHolder.statusLiveData
}
