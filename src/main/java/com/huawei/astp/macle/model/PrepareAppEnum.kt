package com.huawei.astp.macle.model

/**
 * Outcome of getting a mini app's package ready before it starts.
 */
enum class PrepareAppEnum {
    SUCCESS,
    APP_STATUS_INACTIVE,
    APP_STATUS_DEPRECATE,
    DEVICE_CONTROL,
    HOST_UNAVAILABLE,
    APP_DOWNLOAD_FAILED,
    QRCODE_EXPIRED,
    DOWNLOAD_URL_EMPTY
}
