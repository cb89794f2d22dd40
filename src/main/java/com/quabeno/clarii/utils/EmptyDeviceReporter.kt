package com.quabeno.clarii.utils

/** 空设备上报：上报 EMPTY_DEVICE 错误。 */
class EmptyDeviceReporter(private val utils: UsbStorageUtils) {
    fun execute() {
        // onErrorCode carries only the code, with no device data, unlike onCopyError.
        utils.callback.onErrorCode(UsbStorageUtils.UsbErrorCode.EMPTY_DEVICE)
    }
}
