package com.huawei.astp.macle.model

/**
 * A sub package in app-config.json: its root folder and the pages under it.
 */
data class SubPackage(
    val root: String,
    val pages: List<String>
)
