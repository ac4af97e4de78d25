package com.huawei.astp.macle.model

/**
 * The step in which a mini app failed to start, as reported with the start failure.
 */
enum class SdkErrorEnum(val value: String) {
    OTHER_SDK_EXCEPTION("OTHER_SDK_EXCEPTION")
}
