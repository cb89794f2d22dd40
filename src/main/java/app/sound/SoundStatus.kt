/*
 * Holds the mutable download and install state of one sound. The delegated properties are aliases
 * stored in state, stage, soundCode, extra and updateType, so writing either name changes both.
 */
package app.sound

class SoundStatus {
    var state = 0
    var stage = 1
    var soundCode = ""
    var localPath = ""
    var progress = 0f
    var errMsg = ""
    var data: ByteArray? = null
    var resumeOffset = 0
    var transmitSpeed = 0f
    var restTime = 0f
    var updateType = 1
    var extra: Any? = null
    var uploadOffset = 0

    // The names MainActivity reads the status under (SoundInstallEvents.progress()).
    var status by this::state
    var installStatus by this::stage
    var code by this::soundCode
    var sound by this::extra
    var type by this::updateType

    companion object
}
