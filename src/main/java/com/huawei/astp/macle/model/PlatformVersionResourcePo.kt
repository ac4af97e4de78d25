package com.huawei.astp.macle.model

/**
 * The platform versions a manifest names: the lowest it runs on and the one it targets.
 */
data class PlatformVersionResourcePo(
    val compatible: Int,
    val target: Int?
)
