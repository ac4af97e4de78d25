/*
 * Carries a mini app's id and version with two mutable Long timing values.
 */
package com.huawei.astp.macle.model.log

data class AppStartupTime(
    val miniAppId: String,
    val miniAppVersion: String,
    var startupTime: Long,
    var eventTime: Long
)
