/*
 * Reports a failed open of the mass-storage file system as OPEN_FAIL with device data, and does
 * not clear copying.
 */
package com.quabeno.clarii.utils

/** MassStorage 文件系统打开失败回报：携带设备上下文上报 OPEN_FAIL。 */
class MassStorageOpenFailReporter(
    private val utils: UsbStorageUtils,
    private val data: UsbStorageUtils.UsbMassStorageData,
) {
    fun execute() {
        utils.callback.onCopyError(UsbStorageUtils.UsbErrorCode.OPEN_FAIL, data)
    }
}
