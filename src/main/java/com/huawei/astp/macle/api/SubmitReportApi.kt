/*
 * Handles submitReport by uploading the cached logs of the mini app that owns the current host
 * activity. The app is looked up by the activity's class name. A missing app or an empty log cache
 * fails at once. Otherwise a performance log task goes to the log manager, and
 * SubmitReportCallback answers the JS call when it ends.
 */
package com.huawei.astp.macle.api

import com.huawei.astp.macle.log.LogDispatcher
import com.huawei.astp.macle.log.LogTaskFactory
import com.huawei.astp.macle.log.app.AppLogChecker
import com.huawei.astp.macle.log.callback.LogUploadCallback
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import org.json.JSONObject

/**
 * @desc 提交日志文件接口
 */
@MacleNativeApiName("submitReport")
object SubmitReportApi: MacleNativeApi {
    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        val curActivity = context.macleGui.hostActivity
        val curActivityName = curActivity::class.java.name
        // fail returns Unit, so this Elvis branch both answers the call and leaves simpleInvoke.
        val curApp = ActivityAppRegistry.getApp(curActivityName) ?: return callback.fail(JSONObject().put("errMsg", "submitReport:fail, app is invalid"))
        val appId = curApp.appId

        if(!AppLogChecker.hasCachedLogs(appId)){
            callback.fail(JSONObject().put("errMsg", "cached logs is empty, no need to upload"))
            return
        }

        val task = LogTaskFactory.createPerformanceTask(appId, SubmitReportCallback(callback))
        LogDispatcher.LogManager.getInstance().submit(task)

    }

    class SubmitReportCallback(private val callback: MacleJsCallback) : LogUploadCallback {
        override fun onSubmitSuccess() {
            callback.success(JSONObject().put("errMsg", "submitReport:ok"))
        }
        override fun fail(errorMsg: String) {
            // The received errorMsg is dropped. The JS side gets this fixed text, which says the
            // upload will be retried later.
            callback.fail(JSONObject().put("errMsg", "submitReport:fail, No need to retry, it will automatically retry later"))
        }
    }
}
