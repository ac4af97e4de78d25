/*
 * Validates and enriches a performance event from JavaScript, then forwards the whole params
 * object to PerformanceReporter. reportParams is filled with the mini app id, version, event time
 * and a raw copy of the request. When reportParams is already an object this happens in place;
 * otherwise a new object replaces it.
 */
package com.huawei.astp.macle.api

import android.text.TextUtils
import android.util.Log
import com.huawei.astp.macle.log.performance.PerformanceReporter
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import org.json.JSONObject

@MacleNativeApiName("reportPerformance")
object ReportPerformanceApi : MacleNativeApi {
    private var logTag = "[API:reportPerformance]"
    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        Log.d(logTag, params.toString())
        // A missing reportEvent and an empty one both end in fail.
        val reportEvent = params.optString("reportEvent", "")
        if (TextUtils.isEmpty(reportEvent)) {
            Log.e(logTag, "reportEvent is empty")
            callback.fail(JSONObject().put("errMsg", "reportPerformance fail, reportEvent is empty"))
            return
        }

        // get, unlike optString, throws JSONException when reportParams is absent.
        val reportParamsObj = params.get("reportParams")
        val isJsonObj = reportParamsObj is JSONObject

        if (isJsonObj) {
            // Captured before any put, so customPerformance holds the request as sent rather than
            // the enriched version.
            val rawParams = params.toString()
            val reportParams: JSONObject = reportParamsObj as JSONObject
            if (!reportParams.has("miniAppId")) {
                reportParams.put("miniAppId", context.getAppId())
            }
            val host = context.macleGui.hostActivity
            val app = ActivityAppRegistry.getApp(host::class.java.name)
            if (!reportParams.has("miniAppVersion")) {
                // If no app is registered for the host, the value is null, and org.json's put then
                // leaves the key out.
                reportParams.put("miniAppVersion", app?.appVersion)
            }
            if (!reportParams.has("eventTime")) {
                reportParams.put("eventTime", System.currentTimeMillis())
            }
            // Unlike the other fields, customPerformance is always overwritten.
            reportParams.put("customPerformance", rawParams)
        } else {
            // A non-object reportParams, such as a string, is replaced here; its original value
            // survives only inside customPerformance.
            val reportParams = JSONObject()
            reportParams.put("miniAppId", context.getAppId())
            val host = context.macleGui.hostActivity
            val app = ActivityAppRegistry.getApp(host::class.java.name)
            reportParams.put("miniAppVersion", app?.appVersion)
            reportParams.put("eventTime", System.currentTimeMillis())
            reportParams.put("customPerformance", params.toString())
            params.remove("reportParams")
            params.put("reportParams", reportParams)
        }
        PerformanceReporter.reportPerformance(params)
        callback.success(JSONObject().put("errMsg", "reportPerformance success"))
    }
}
