/*
 * Reports an unmounted mass-storage file system as FS_NOT_MOUNTED with device data, and leaves
 * copying as it is.
 */
package com.quabeno.clarii.utils

/** MassStorage 文件系统未挂载回报：携带设备上下文上报 FS_NOT_MOUNTED。 */
class MassStorageNotMountedReporter(
    private val utils: UsbStorageUtils,
    private val data: UsbStorageUtils.UsbMassStorageData,
) {
    fun execute() {
        utils.callback.onCopyError(UsbStorageUtils.UsbErrorCode.FS_NOT_MOUNTED, data)
    }
}
