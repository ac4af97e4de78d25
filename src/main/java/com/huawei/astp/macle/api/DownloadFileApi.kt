/*
 * Handles the downloadFile call from mini-app JavaScript. It checks the url, reads taskId, header
 * and pagePath, and looks up the app running in the host activity. It then hands the download to
 * DownloadManager together with a DownloadCallback, which is the only route back to JS. Progress
 * goes to the app's engine as a DownloadProgressEvent keyed by taskId, while success and failure
 * answer the JS callback. Success and onFailure also send a RequestData record to
 * PerformanceTracker, timed from the startTime captured in simpleInvoke.
 */
package com.huawei.astp.macle.api

import android.util.Log
import com.huawei.astp.macle.R
import com.huawei.astp.macle.download.DownloadEntity
import com.huawei.astp.macle.download.DownloadListener
import com.huawei.astp.macle.download.DownloadManager
import com.huawei.astp.macle.event.DownloadProgressEvent
import com.huawei.astp.macle.log.performance.PerformanceTracker
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.manager.MaFileManager
import com.huawei.astp.macle.model.log.RequestData
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.store.MacleAppImpl
import com.huawei.astp.macle.util.MainThreadUtil
import com.huawei.astp.macle.util.PageUrlUtil
import org.json.JSONObject

@MacleNativeApiName("downloadFile")
object DownloadFileApi : MacleNativeApi {
    /**
     * Tag for every log line of this API, including those written from DownloadCallback.
     */
    private const val LOG_TAG = "[API:downloadFile]"

    /**
     * Listener bound to one download; it carries everything needed to answer JS and report timing,
     * so simpleInvoke can return as soon as the download is started.
     */
    class DownloadCallback(
        private val app: MacleAppImpl,
        private val taskId: String,
        private val context: MacleNativeApiContext,
        private val requestPage: String,
        private val url: String,
        private val startTime: Long,
        private val callback: MacleJsCallback,
    ) : DownloadListener {

        /**
         * Each progress tick becomes an engine event carrying taskId, so JS can match it to the
         * task it started; downloaded and total sizes come straight from the entity.
         */
        override fun onProgress(entity: DownloadEntity, progress: Int) {
            Log.d(LOG_TAG, "progress $progress")

            val activity = context.macleGui.hostActivity
            app.dispatchToEngine(activity,
                DownloadProgressEvent(
                    this.taskId,
                    progress,
                    entity.downloadedSize,
                    entity.fileSize
                )
            )
        }

        /**
         * This path is reported to JS as a failure, "downloadFile: fail, the download task is
         * aborted", posted on the main thread; unlike onFailure it logs no request record.
         */
        override fun onComplete(entity: DownloadEntity) {
            val errorMsg = "the download task is aborted"
            MainThreadUtil.runOnMainThread {
                Log.e(LOG_TAG, "fail: errorMsg = $errorMsg")
                failWith(errorMsg, callback)
            }
        }

        override fun onFailure(entity: DownloadEntity, errorMsg: String) {
            Log.e(LOG_TAG, "fail: errorMsg = $errorMsg")

            // JS is answered first, then the request is logged with status code -1 and the error
            // text.
            failWith(errorMsg, callback)
            logDownloadRequest(context, requestPage, startTime, url, -1, errorMsg)
        }

        /**
         * tempFilePath is built from the entity's file name by MaFileManager; the non-null
         * assertion throws if success arrives without a file name.
         */
        override fun onSuccess(entity: DownloadEntity, statusCode: Int) {
            val output = JSONObject().apply {
                put("tempFilePath", MaFileManager.PATHS.toTempFileUrl(entity.fileName!!))
                put("errMsg", "downloadFile: ok")
                put("statusCode", statusCode)
            }
            Log.i(LOG_TAG, "success, output: $output")
            callback.success(output)
            logDownloadRequest(context, requestPage, startTime, url, statusCode, "success")
        }
    }

    /**
     * A null or empty message yields just "downloadFile: fail"; otherwise the detail follows a
     * comma, e.g. "timeout" gives "downloadFile: fail, timeout".
     */
    private fun failWith(errMsg: String?, callback: MacleJsCallback) {
        val realErrMsg = if (errMsg.isNullOrEmpty()) {
            "downloadFile: fail"
        } else {
            "downloadFile: fail, $errMsg"
        }
        callback.fail(JSONObject().apply {
            put("errMsg", realErrMsg)
        })
    }

    /**
     * Reports one download to PerformanceTracker; the app is looked up again by host activity
     * class name, and nothing is reported if none is registered.
     */
    private fun logDownloadRequest(
        context: MacleNativeApiContext,
        pagePathArgs: String?,
        startTime: Long,
        url: String,
        statusCode: Int,
        errMsg: String
    ) {
        val activity = context.macleGui.hostActivity
        val activityName = activity.javaClass.name
        val app = ActivityAppRegistry.getApp(activityName)
        // An empty page path from the request falls back to the page URL PageUrlUtil derives from
        // the context.
        val pagePath = if (pagePathArgs.isNullOrEmpty()) {
            PageUrlUtil.getPageUrlForReport(context)
        } else {
            pagePathArgs
        }
        app?.also {
            // Duration is now minus the startTime from simpleInvoke, e.g. start 1000 and end 1350
            // gives 350 ms.
            val data = RequestData(
                it.appId,
                it.appVersion,
                "download",
                pagePath,
                System.currentTimeMillis() - startTime,
                System.currentTimeMillis(),
                url,
                statusCode,
                errMsg
            )
            PerformanceTracker.reportRequest(data)
        }
    }

    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        Log.i(LOG_TAG, "input: $params")
        // A missing url and an empty one both take this failure path, and DownloadManager is never
        // called.
        val url = params.optString("url", "")
        if (url.isEmpty()) {
            val errMsg = context.macleGui.hostActivity.getString(R.string.urlNotString)
            failWith(errMsg, callback)
            Log.d(LOG_TAG, "parameter.url should be String")
            return
        }
        val taskId = params.optString("taskId", "")
        // An absent header becomes an empty object; a header present but not an object makes
        // getJSONObject throw.
        val header = if (params.has("header")) {
            params.getJSONObject("header")
        } else {
            JSONObject().apply{}
        }
        val pagePath = params.optString("pagePath", "")

        val activity = context.macleGui.hostActivity
        val activityName = activity.javaClass.name
        // Throws if no app is registered for this activity class, whereas logDownloadRequest
        // simply skips that case.
        val app = ActivityAppRegistry.getApp(activityName)!!
        val appId = app.appId
        // Taken just before the download starts, so reported durations cover the whole transfer.
        val startTime = System.currentTimeMillis()
        DownloadManager.startDownload(
            appId,
            taskId,
            url,
            header,
            DownloadCallback(app, taskId, context, pagePath, url, startTime, callback)
        )
    }
}
