/*
 * Data holder for a mini app's id, version, bundle id and mutable startup time.
 */
package com.huawei.astp.macle.model.log

data class DownloadStartupTime(
    // 小程序id
    val miniAppId: String,
    // 小程序版本
    val miniAppVersion: String,
    var startupTime: Long,
    var bundleId: String
)
