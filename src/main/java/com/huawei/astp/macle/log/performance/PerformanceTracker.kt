/*
 * Times mini app startups and page loads, and turns JS errors and developer log lines into records
 * handed to PerformanceReporter. Startup uses a pair of calls. recordAppStartup or
 * recordAppStartupAt stores an AppStartupTime per app id, and recordAppEnd later computes the
 * elapsed time, reports it and removes the entry. Pages are keyed by app id plus page URL and
 * timed the same way, but recordPageEnd keeps its entry. Both maps are plain HashMaps with no
 * locking. The error and log methods prefix each log line with a millisecond timestamp.
 */
package com.huawei.astp.macle.log.performance

import com.huawei.astp.macle.model.log.AppStartupTime
import com.huawei.astp.macle.model.log.JSErrorReportParam
import com.huawei.astp.macle.model.log.LogReportParam
import com.huawei.astp.macle.model.log.PageStartTime
import com.huawei.astp.macle.model.log.RequestData
import com.huawei.astp.macle.store.MacleAppImpl
import com.huawei.astp.macle.util.PageUrlUtil
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

object PerformanceTracker {
    /**
     * Holds only startups that have not ended yet; a second start for the same id overwrites the
     * earlier one.
     */
    private val appStartupTimes: MutableMap<String, AppStartupTime> = HashMap()
    private val pageStartTimes: MutableMap<String, PageStartTime> = HashMap()

    fun recordAppStartup(appId: String, appVersion: String): AppStartupTime {
        val appStartupTime = AppStartupTime(appId, appVersion, System.currentTimeMillis(), System.currentTimeMillis())
        appStartupTimes[appId] = appStartupTime
        return appStartupTime;
    }


    fun reportJsErrorWithPath(maApp: MacleAppImpl, errorMsg: String) {
        // errorMsg must be a JSON object string; otherwise JSONObject throws JSONException and
        // nothing is reported.
        val errorInfo = JSONObject(errorMsg)
        // filePath is used when present, otherwise file; if neither key exists the name is an
        // empty string.
        val filename: String =
            if (!errorInfo.has("filePath")) errorInfo.optString("file") else errorInfo.optString("filePath")

        val file = PageUrlUtil.relativeToDiskPath(filename, maApp);
        // A missing line defaults to 1 and a missing column to -1.
        val errorLineNum = errorInfo.optInt("line", 1)
        val errorColNum = errorInfo.optInt("column", -1)
        val jsErrorReportParams = JSErrorReportParam(
            miniAppId = maApp.appId,
            miniAppVersion = maApp.appVersion,
            filePath = file,
            lineNumber = errorLineNum,
            columnNumber = errorColNum
        )
        val errorMessage = errorInfo.optString("message")
        val errorStack = errorInfo.optString("errorStack")
        val date = Date()
        val dateFormatter: SimpleDateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss SSS", Locale.US);
        val formatTime = dateFormatter.format(date);
        // The single log line has the form time|message:stack, and either part is empty when its
        // key is absent.
        jsErrorReportParams.logs.add("$formatTime|$errorMessage:$errorStack")
        PerformanceReporter.reportJsError(jsErrorReportParams)
    }

    fun recordPageStart(appId: String, appVersion: String, pageUrl: String) {
        val pageStartTime = PageStartTime(appId,
            appVersion,
            System.currentTimeMillis(),
            pageUrl,
            0)
        // The key joins app id and URL with no separator, so app1 with /a/b gives app1/a/b.
        pageStartTimes[appId + pageUrl] = pageStartTime
    }

    fun recordPageEnd(appId: String, pageUrl: String) {
        // Without an earlier recordPageStart for the same key, nothing is reported.
        val pageStartTime = pageStartTimes[appId + pageUrl] ?: return
        // A page started at 1000 ms and ended at 1350 ms gets pageLoadingTime 350, and eventTime
        // becomes the end time.
        pageStartTime.pageLoadingTime = System.currentTimeMillis() - pageStartTime.eventTime
        pageStartTime.eventTime = System.currentTimeMillis()
        // The entry stays in the map, so a later recordPageEnd reports again, measuring from this
        // end time.
        PerformanceReporter.reportPageStart(pageStartTime)
    }

    fun recordAppEnd(appId: String) {
        val appStartupTime = appStartupTimes[appId] ?: return
        appStartupTime.startupTime = System.currentTimeMillis() - appStartupTime.eventTime
        appStartupTime.eventTime = System.currentTimeMillis();
        PerformanceReporter.reportAppStartup(appStartupTime)
        // Removing the entry after reporting makes a second recordAppEnd do nothing until a new
        // start is recorded.
        appStartupTimes.remove(appId)
    }

    fun reportJsErrorStack(maApp: MacleAppImpl, errorMsg: String) {
        val errorInfo = JSONObject(errorMsg)

        // Unlike reportJsErrorWithPath, only the file key is read, and the message is left out of
        // the log line.
        val file: String = PageUrlUtil.relativeToDiskPath(errorInfo.optString("file"), maApp);
        val errorLineNum = errorInfo.optInt("line", 1)
        val errorColNum = errorInfo.optInt("column", -1)
        val jsErrorReportParams = JSErrorReportParam(
            miniAppId = maApp.appId,
            miniAppVersion = maApp.appVersion,
            filePath = file,
            lineNumber = errorLineNum,
            columnNumber = errorColNum
        )
        val errorStack = errorInfo.optString("errorStack")
        val date = Date()
        val dateFormatter: SimpleDateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss SSS", Locale.US);
        val formatTime = dateFormatter.format(date);
        jsErrorReportParams.logs.add("$formatTime|$errorStack")
        PerformanceReporter.reportJsError(jsErrorReportParams)
    }

    fun reportDeveloperLog(appId: String, appVersion: String, level: String, content: String) {
        val logReportParams = LogReportParam(
                "developerLog",
                appId,
                appVersion
        )
        val date = Date()
        val dateFormatter: SimpleDateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss SSS", Locale.US);
        val formatTime = dateFormatter.format(date);
        // The log line has the form time|level|content, and the whole record goes to the bucket
        // for appId.
        logReportParams.logs.add("$formatTime|${level}|${content}")
        PerformanceReporter.reportLog(logReportParams)
    }

    fun reportPageLoad(appId: String, appVersion: String, params: JSONObject) {
        val url = params.optString("path", "")
        // The duration is taken from params as already measured. A missing path gives an empty
        // URL, and a missing duration gives 0.
        val startTime = params.optLong("pageLoadingTime", 0)
        val page = PageStartTime(appId,
                appVersion,
                System.currentTimeMillis(),
                url, startTime)
        PerformanceReporter.reportPageStart(page)
    }

    fun reportRequest(requestData: RequestData) {
        PerformanceReporter.reportRequest(requestData)
    }

    /**
     * Same as recordAppStartup, but the caller supplies the start time.
     */
    fun recordAppStartupAt(appId: String, appVersion: String, timestamp: Long): AppStartupTime {
        // Both timestamps get the caller's value, so recordAppEnd measures from that moment rather
        // than from this call.
        val appStartupTime = AppStartupTime(appId, appVersion, timestamp, timestamp)
        appStartupTimes[appId] = appStartupTime
        return appStartupTime;
    }
}
