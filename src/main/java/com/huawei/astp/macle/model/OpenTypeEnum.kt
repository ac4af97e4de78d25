package com.huawei.astp.macle.model

/**
 * How a mini app is opened; sent to the activity as the "openType" extra.
 */
enum class OpenTypeEnum {
    NORMAL_OPEN,
    TRAIL,
    QRCODE
}
