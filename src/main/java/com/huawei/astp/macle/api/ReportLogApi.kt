/*
 * Handles reportLog. It finds the app for the host activity, checks that the log text is present,
 * and passes it to the performance tracker as a developer log together with the app's id, the
 * app's version and the given level.
 */
package com.huawei.astp.macle.api

import android.text.TextUtils
import android.util.Log
import com.huawei.astp.macle.log.performance.PerformanceTracker
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import org.json.JSONException
import org.json.JSONObject

@MacleNativeApiName("reportLog")
object ReportLogApi : MacleNativeApi {
    var tag = "[API:reportLog]"

    @Throws(JSONException::class)
    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        Log.d(tag, params.toString())
        val activity = context.macleGui.hostActivity
        val className = activity.javaClass.name
        val maApp = ActivityAppRegistry.getApp(className)
        // The app supplies the id and version attached to the report, so there is nothing to
        // report without it.
        if (maApp == null) {
            callback.fail(JSONObject().put("errMsg", "reportLog fail, app is invalid"))
            return
        }
        // getString and get throw JSONException when level or log is missing, so those cases leave
        // the method by exception rather than through callback.fail.
        val level = params.getString("level")
        // log may be any JSON value. It is reported in its string form, and an empty string is
        // rejected below.
        val log = params.get("log")
        if (log == null || TextUtils.isEmpty(log.toString())) {
            Log.e(tag, "log is empty")
            callback.fail(JSONObject().put("errMsg", "reportLog fail, log is empty"))
            return
        }
        PerformanceTracker.reportDeveloperLog(maApp.appId, maApp.appVersion, level, log.toString())
        callback.success(JSONObject().put("errMsg", "reportLog success"))
    }
}
