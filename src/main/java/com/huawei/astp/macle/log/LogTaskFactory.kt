/*
 * Picks which Runnable handles a log report from its report type string. For reporting,
 * "MiniAppOperation" gets a BiLogTask sized by the current SDK instance's cache count and time
 * span, and every other type gets a LogMergeTask. For uploading, "MiniAppOperation" gets a
 * CacheFlushTask, and other types get a LogUploadTask whose second argument is "performance" or
 * "log".
 */
package com.huawei.astp.macle.log

import com.huawei.astp.macle.log.callback.LogUploadCallback
import com.huawei.astp.macle.log.performance.LogMergeTask
import com.huawei.astp.macle.log.performance.LogUploadTask
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import org.json.JSONObject
import java.util.Locale

object LogTaskFactory {

    fun createReportTask(reportType:String, content:JSONObject): Runnable {
        // Operation events are buffered as they come; performance reports and logs are merged.
        if (reportType != "MiniAppOperation") return LogMergeTask(reportType, content)
        // Limits come from the current SDK instance at each call, so config changes apply to tasks
        // created afterward.
        val reportTimeSpan = SdkInstanceHolder.getCurrentInstance().miniAppConfigInfo.maxLogTimeSpan
        val reportCount = SdkInstanceHolder.getCurrentInstance().miniAppConfigInfo.maxLogCacheCount
        return BiLogTask(reportType,content,reportCount,reportTimeSpan)
    }

    fun createPerformanceTask(reportType:String, callback: LogUploadCallback?):Runnable{
        return when (reportType) {
            "Performance" -> {
                // Locale.US keeps the lowercase result "performance" independent of the device
                // locale.
                LogUploadTask(reportType, reportType.lowercase(Locale.US), callback)
            }
            "MiniAppOperation" -> {
                CacheFlushTask(reportType)
            }
            else -> {
                LogUploadTask(reportType, "log", callback)
            }
        }
    }
}
