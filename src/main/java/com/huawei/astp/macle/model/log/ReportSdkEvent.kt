package com.huawei.astp.macle.model.log

// 记录sdk错误上报事件
data class ReportSdkEvent(
    val logType: String = "macleSdkLog",
    val miniAppId: String,
    val miniAppVersion: String,
    val eventTime: Long = System.currentTimeMillis(),
    val logs: MutableList<String> = mutableListOf(),
    val errorKey: String,
    val errorValue: String,
    val bundleId: String,
)
