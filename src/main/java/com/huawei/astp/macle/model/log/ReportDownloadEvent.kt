/*
 * Immutable download event record in which the mini app id and version may be null but the other
 * fields may not.
 */
package com.huawei.astp.macle.model.log

data class ReportDownloadEvent(
    val miniAppId: String?,
    val miniAppVersion: String?,
    val bundleId: String,
    val uploadPlatform: String,
    // 事件发生时间
    val eventTime: Long,
    val customPerformance: String
)
