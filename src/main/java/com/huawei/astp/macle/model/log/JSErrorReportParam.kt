/*
 * Describes a script error by mini app, file, line and column, with defaults for type, time and
 * logs.
 */
package com.huawei.astp.macle.model.log

data class JSErrorReportParam(
    val logType: String = "jsErrorMsg",
    val miniAppId: String,
    val miniAppVersion: String,
    val filePath: String,
    val lineNumber: Int,
    val columnNumber: Int,
    val eventTime: Long = System.currentTimeMillis(),
    val logs: MutableList<String> = ArrayList()
)
