package com.huawei.astp.macle.log.performance

import com.google.gson.Gson
import com.huawei.astp.macle.model.log.ReportSdkEvent
import org.json.JSONObject

/**
 * Reports why a mini app failed to start: the failed step as the error key, the callback code as
 * its value.
 */
object PerformanceLogger {
    fun reportStartFailure(
        appId: String,
        appVersion: String,
        logs: List<String>?,
        errorCode: Int,
        bundleId: String,
        failedProcess: String
    ) {
        val event = ReportSdkEvent(
            miniAppId = appId,
            miniAppVersion = appVersion,
            logs = logs?.toMutableList() ?: mutableListOf(),
            errorKey = failedProcess,
            errorValue = errorCode.toString(),
            bundleId = bundleId
        )
        PerformanceReporter.reportPerformance(JSONObject(Gson().toJson(event)))
    }
}
