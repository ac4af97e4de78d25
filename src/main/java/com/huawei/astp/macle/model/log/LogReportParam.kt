/*
 * Holds one mini app log report, defaulting to type jsErrorMsg, an empty log list and an eventTime
 * taken when the object is built.
 */
package com.huawei.astp.macle.model.log

import java.util.ArrayList

data class LogReportParam(
    val logType: String = "jsErrorMsg",
    val miniAppId: String,
    val miniAppVersion: String,
    val eventTime: Long = System.currentTimeMillis(),
    val logs: MutableList<String> = ArrayList()
)
