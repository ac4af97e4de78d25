package com.huawei.astp.macle.model

/**
 * The version entry of a manifest: its number and its display name.
 */
data class VersionResourcePo(
    val code: Int,
    val name: String
)
