/*
 * Handles uploadFile by sending local files to a URL on a background thread and answering the JS
 * callback on the main thread. simpleInvoke checks url and builds the file list from either a
 * files array or a single filePath/name pair. It then collects header, formData and timeout and
 * starts a new Thread. startUpload hands everything to RequestUtil.uploadFiles with an
 * UploadRequestCallback, which posts results through a main-looper Handler. Each finished request
 * is also reported to PerformanceTracker when the host activity maps to a registered app.
 */
package com.huawei.astp.macle.api

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.huawei.astp.macle.R
import com.huawei.astp.macle.log.performance.PerformanceTracker
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.manager.MaFileManager
import com.huawei.astp.macle.model.UploadFileInfo
import com.huawei.astp.macle.model.log.RequestData
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.sdk.MacleRequest
import com.huawei.astp.macle.store.MacleAppImpl
import com.huawei.astp.macle.util.PageUrlUtil
import com.huawei.astp.macle.util.RequestUtil
import com.huawei.astp.macle.util.file.FileUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 上传文件API
 */
@MacleNativeApiName("uploadFile")
object UploadFileApi : MacleNativeApi {
    const val TAG = "[API:uploadFile]"
    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        val url = params.optString("url", "")
        if (url.isEmpty()) {
            Log.e(TAG, "parameter.url should be String")
            val errorMsg = context.macleGui.hostActivity.getString(R.string.urlNotString)
            failUpload(errorMsg, callback)
            return
        }

        // Any non-empty files value selects the array form, even one that is not a JSONArray. In
        // that case the parser returns an empty list, and the call fails just below.
        val files = if(params.optString("files").isNotEmpty()) parseFilesParams(params)
        else parseFileParams(params)

        // An empty list results from any rejection in either parser. A bad path and a missing name
        // therefore both surface as this same name-empty error.
        if (files.isEmpty()) {
            Log.e(TAG, "name is empty")
            val errorMsg = context.macleGui.hostActivity.getString(R.string.nameEmpty)
            failUpload(errorMsg, callback)
            return
        }

        val header = params.optJSONObject("header")
        val formData = params.optJSONObject("formData")
        // The Handler is bound to the main looper, so posts made from the upload thread run on the
        // UI thread.
        val handler = Handler(Looper.getMainLooper())
        // Defaults to 60000 when absent and is passed to RequestUtil.uploadFiles unchanged.
        val timeout = params.optInt("timeout", 60000)
        val curActivity = context.macleGui.hostActivity
        val curActivityName = curActivity::class.java.name
        // A null app is not rejected here. startUpload turns it into an "app not found" failure.
        val curApp = ActivityAppRegistry.getApp(curActivityName)

        // Taken before the thread starts, so the reported duration includes thread start-up as
        // well as the upload.
        val startTime = System.currentTimeMillis()
        Thread {
            startUpload(url, files, curApp, header, formData, timeout, handler, context, params, startTime, callback)
        }.start()
    }

    /**
     * 开始上传
     */
    private fun startUpload(
        url: String,
        files: List<UploadFileInfo>,
        curApp: MacleAppImpl?,
        header: JSONObject?,
        formData: JSONObject?,
        timeout: Int,
        handler: Handler,
        context: MacleNativeApiContext,
        params: JSONObject,
        startTime: Long,
        callback: MacleJsCallback
    ) {
        // This runs on the worker thread, so even this early failure is posted to the main thread
        // like every other result.
        if (curApp == null) {
            Log.e(TAG, "no app registered for host activity")
            handler.post { failUpload("app not found", callback) }
            return
        }
        RequestUtil.uploadFiles(
            url,
            files,
            curApp.appId,
            header,
            formData,
            timeout,
            UploadRequestCallback(handler, context, params, startTime, url, callback)
        )
    }

    /**
     * Keeps everything needed to answer the JS call and to build the performance record once the
     * request ends.
     */
    class UploadRequestCallback(
        private val handler: Handler,
        private val context: MacleNativeApiContext,
        private val params: JSONObject,
        private val startTime: Long,
        private val url: String,
        private val callback: MacleJsCallback
    ) : MacleRequest.Callback {

        override fun onFail(statusCode: Int, errorMsg: String) {
            handler.post { logUploadFailure(errorMsg, callback, context, params, startTime, url, statusCode) }
        }

        override fun onSuccess(response: String) {
            // The body is parsed here as a JSON object and passed as-is to the JS callback. The
            // report always records status 200 with the message "success".
            val output = JSONObject(response)
            handler.post { logUploadSuccess(output, callback) }
            //报告事件
            reportPerformance(context, params, startTime, url, 200, "success")
        }
    }

    private fun logUploadFailure(
        errorMsg: String,
        callback: MacleJsCallback,
        context: MacleNativeApiContext,
        params: JSONObject,
        startTime: Long,
        url: String,
        statusCode: Int
    ) {
        // Runs on the main thread. It fails the JS call, then reports the request with its status
        // code and error text.
        Log.e(TAG, "fail: errorMsg = $errorMsg")
        failUpload(errorMsg, callback)
        //报告事件
        reportPerformance(context, params, startTime, url, statusCode, errorMsg)
    }

    private fun logUploadSuccess(output: JSONObject, callback: MacleJsCallback) {
        Log.i(TAG, "success, output: $output")
        callback.success(output)
    }

    /**
     * 解析单个文件参数（filePath/name）
     */
    fun parseFileParams(params: JSONObject): MutableList<UploadFileInfo> {
        // Checks the single-file form in this order: a non-empty filePath, a local path per
        // MaFileManager.PATHS, FileUtils.isSafePath, then a non-empty name. The first failing
        // check returns an empty list, and at most one entry is ever added.
        val files = mutableListOf<UploadFileInfo>()
        try {
            val filePath = params.optString("filePath")
            if (filePath.isEmpty()) {
                Log.e(TAG, "file path is invalid")
                return files
            }
            if (!MaFileManager.PATHS.isLocalPath(filePath)) {
                Log.e(TAG, " parameter.filePath is not a local path")
                return files
            }
            if(!FileUtils.isSafePath(filePath)) {
                Log.e(TAG, "parameter.filePath is invalid")
                return files
            }
            val name = params.optString("name")
            if(name.isNotEmpty()){
                files.add(UploadFileInfo(name, filePath))
            } else {
                Log.e(TAG, "name is empty")
            }
        } catch (e: JSONException) {
            Log.e(TAG, "parse file params failed.")
        }
        return files
    }


    /**
     * 解析Files参数
     */
    fun parseFilesParams(params: JSONObject): MutableList<UploadFileInfo> {
        // Unlike the single-file form, there is no local-path check and no name check. An item
        // without a name is added with an empty one.
        val files = mutableListOf<UploadFileInfo>()
        try {
            val inputFilesParams = params.get("files")
            if (inputFilesParams !is JSONArray) {
                Log.e(TAG, "params invalid")
                return files
            }
            val inputFiles: JSONArray = inputFilesParams
            val length = inputFiles.length()
            for (index in 0 until length) {
                // A non-object item makes getJSONObject throw. That ends the loop, and only the
                // files gathered before it are kept.
                val itemObj = inputFiles.getJSONObject(index)
                val filePath = itemObj.optString("path")
                // Items whose path FileUtils.isSafePath rejects are skipped without any log entry.
                if(!FileUtils.isSafePath(filePath)) continue
                files.add(UploadFileInfo(itemObj.optString("name"), filePath))
            }
        } catch (e: JSONException) {
            Log.e(TAG, "parse files params failed.")
        }

        return files
    }

    private fun reportPerformance(
        context: MacleNativeApiContext,
        params: JSONObject,
        startTime: Long,
        url: String,
        statusCode: Int,
        errorMsg: String
    ) {
        val curActivity = context.macleGui.hostActivity
        val curActivityName = curActivity::class.java.name
        val curApp = ActivityAppRegistry.getApp(curActivityName)
        // A pagePath in the params takes priority. If it is absent or empty,
        // PageUrlUtil.getPageUrlForReport supplies the page.
        val pagePathFromParams = params.optString("pagePath", "")
        var pagePath = if(TextUtils.isEmpty(pagePathFromParams))
            PageUrlUtil.getPageUrlForReport(context) else pagePathFromParams
        // Nothing is reported when no registered app matches the host activity.
        if (curApp != null) {
            val appId = curApp.appId
            val appVersion = curApp.appVersion
            // For example, startTime 1000 and a current time of 4500 give 3500 ms. The timestamp
            // is the report time, not the start time.
            val duration = System.currentTimeMillis() - startTime
            val timestamp = System.currentTimeMillis()
            val requestData = RequestData(
                appId, appVersion, "upload", pagePath!!,
                duration, timestamp, url, statusCode, errorMsg
            )
            PerformanceTracker.reportRequest(requestData)
        }

    }

    fun failUpload(errorMsg: String, callback: MacleJsCallback) {
        val errMsg = JSONObject()
        // For example, errorMsg "app not found" becomes errMsg "MaUploadFile:fail,app not found".
        errMsg.put("errMsg", "MaUploadFile:fail,$errorMsg")
        callback.fail(errMsg)
    }
}
