package com.huawei.astp.macle.model

/**
 * A permission a manifest asks for, with the reason it gives.
 */
data class PermissionResourcePo(
    val name: String,
    val reason: String?
)
