package com.huawei.astp.macle.model

/**
 * The engine a mini app needs, as app-config.json names it in "type".
 */
enum class MiniAppType(val value: String) {
    LEGACY("legacy"),
    MACLE("macle")
}
