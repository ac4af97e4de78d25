/*
 * Wraps each performance or log record in a JSON entry and queues it on LogDispatcher's dispatcher
 * through a LogTaskFactory report task. Each entry holds a reportEvent code and the record
 * serialized by Gson under reportParams. Startup, request, page and raw performance entries are
 * passed with the fixed report type Performance. JS errors and developer logs are passed with the
 * record's miniAppId instead.
 */
package com.huawei.astp.macle.log.performance

import com.google.gson.Gson
import com.huawei.astp.macle.log.LogDispatcher
import com.huawei.astp.macle.log.LogTaskFactory
import com.huawei.astp.macle.model.log.AppStartupTime
import com.huawei.astp.macle.model.log.JSErrorReportParam
import com.huawei.astp.macle.model.log.LogReportParam
import com.huawei.astp.macle.model.log.PageStartTime
import com.huawei.astp.macle.model.log.RequestData
import org.json.JSONObject

object PerformanceReporter {

    fun reportAppStartup(appStartupTime: AppStartupTime) {
        val data = JSONObject()
        data.put("reportEvent", "Ma9073001")
        // Gson's output is parsed back into a JSONObject, so reportParams nests as an object
        // rather than as a quoted string.
        data.put("reportParams", JSONObject(Gson().toJson(appStartupTime)))
        val task = LogTaskFactory.createReportTask("Performance", data)
        LogDispatcher.getDispatcher().submit(task)
    }

    fun reportRequest(requestData: RequestData) {
        val data = JSONObject()
        data.put("reportEvent", "Ma9073002")
        data.put("reportParams", JSONObject(Gson().toJson(requestData)))
        val task = LogTaskFactory.createReportTask("Performance", data)
        LogDispatcher.getDispatcher().submit(task)
    }

    fun reportPageStart(pageStartTime: PageStartTime) {
        val data = JSONObject()
        data.put("reportEvent", "Ma9073003")
        data.put("reportParams", JSONObject(Gson().toJson(pageStartTime)))
        val task = LogTaskFactory.createReportTask("Performance", data)
        LogDispatcher.getDispatcher().submit(task)
    }

    /**
     * LogMergeTask matches Ma9073004 entries on reportParams.miniAppId and appends to
     * reportParams.logs, so this event's JSON carries both fields.
     */
    fun reportJsError(jsErrorReportParam: JSErrorReportParam) {
        val data = JSONObject()
        data.put("reportEvent", "Ma9073004")
        data.put("reportParams", JSONObject(Gson().toJson(jsErrorReportParam)))
        // 使用真实的appId，不能使用默认的Performance
        val task = LogTaskFactory.createReportTask(jsErrorReportParam.miniAppId, data)
        LogDispatcher.getDispatcher().submit(task)
    }

    fun reportLog(logReportParam: LogReportParam) {
        val data = JSONObject()
        data.put("reportEvent", "Ma9073005")
        data.put("reportParams", JSONObject(Gson().toJson(logReportParam)))
        // 使用真实的appId，不能使用默认的Performance
        val task = LogTaskFactory.createReportTask(logReportParam.miniAppId, data)
        LogDispatcher.getDispatcher().submit(task)
    }

    /**
     * No reportEvent or reportParams wrapper is added here; params is queued exactly as given.
     */
    fun reportPerformance(params: JSONObject) {
        val task = LogTaskFactory.createReportTask("Performance", params)
        LogDispatcher.getDispatcher().submit(task)
    }
}
