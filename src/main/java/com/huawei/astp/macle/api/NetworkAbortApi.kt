/*
 * Cancels the download task named by the taskId parameter through DownloadManager and answers the
 * JS caller. A missing or empty id fails with a localized reason and no cancel is attempted.
 * Otherwise the cancel is issued and the caller gets errMsg "MaDownload:ok".
 */
package com.huawei.astp.macle.api

import android.text.TextUtils
import android.util.Log
import com.huawei.astp.macle.R
import com.huawei.astp.macle.download.DownloadManager
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import org.json.JSONObject

@MacleNativeApiName("networkAbort")
object NetworkAbortApi : MacleNativeApi {
    private const val LOG_TAG = "[API:networkAbort]"

    override fun simpleInvoke(
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback
    ) {
        Log.i(LOG_TAG, "input: $params")
        // optString with a default of "" makes an absent key and an empty value look the same, so
        // the isEmpty check below catches both.
        val taskId: String = params.optString("taskId", "")
        if (TextUtils.isEmpty(taskId)) {
            val errMsg: String = context.macleGui
                .hostActivity.getString(R.string.taskId_empty)
            failWithMessage(errMsg, callback)
            Log.d(LOG_TAG, "parameter.taskId is empty")
            return
        }
        // The empty-id path answers with an errMsg prefixed "MaDownload:fail".
        DownloadManager.cancelTask(taskId)
        // Success is reported without looking at any result from cancelTask, so an unknown id
        // still gets "MaDownload:ok".
        callback.success(JSONObject().put("errMsg", "MaDownload:ok"))
    }

    private fun failWithMessage(message: String, callback: MacleJsCallback) {
        val jsMsg = JSONObject()
        // For example, a message "x" becomes errMsg "MaDownload:fail, x".
        jsMsg.put("errMsg", "MaDownload:fail, $message")
        callback.fail(jsMsg)
    }
}
