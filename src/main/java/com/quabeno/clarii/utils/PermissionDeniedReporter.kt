package com.quabeno.clarii.utils

/** 权限拒绝上报：上报 PERMISSION_DENIED 错误。 */
class PermissionDeniedReporter(private val utils: UsbStorageUtils) {
    fun execute() {
        // Reported through onErrorCode, so no device data reaches the callback.
        utils.callback.onErrorCode(UsbStorageUtils.UsbErrorCode.PERMISSION_DENIED)
    }
}
