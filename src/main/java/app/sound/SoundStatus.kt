package app.sound

/**
 * Stage starts at 1 and is set to 2 when installation begins.
 */
class SoundStatus {
    var state = 0
    var stage = 1
    var soundCode = ""
    var soundName = ""
    var progress = 0f
    var filePath = ""
    var data: ByteArray? = null
    var flags = 0
    var ratio = 0f
    var speed = 0f
    var updateType = 1
    var extra: Any? = null
    var retryCount = 0

    // The names MainActivity reads the status under (SoundInstallEvents.progress()).
    var status by this::state
    var installStatus by this::stage
    var code by this::soundCode
    var errMsg by this::filePath
    var sound by this::extra
    var transmitSpeed by this::ratio
    var restTime by this::speed
    var type by this::updateType

    companion object
}
