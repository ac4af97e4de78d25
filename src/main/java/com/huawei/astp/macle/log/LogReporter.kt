/*
 * Routes framework log messages by type: error logs become LogData records written to a log file,
 * custom logs go to logcat, and page lifecycle events become SDK events and page-load reports.
 * init must run first, because it stores the network type and package name that later records and
 * events use, and it sets up the log file operator. scheduleReport starts a task on a dedicated
 * handler thread that reads the cached log files, uploads each one and queues itself again.
 * homePageReady is shared state: the first onReady event flips it, so later events are reported as
 * ordinary pages rather than the home page.
 */
package com.huawei.astp.macle.log

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import com.huawei.astp.macle.log.file.LogFileOperator
import com.huawei.astp.macle.log.performance.PerformanceTracker
import com.huawei.astp.macle.log.request.LogReportRequest
import com.huawei.astp.macle.model.log.LogData
import com.huawei.astp.macle.model.log.LogDataFromFwk
import com.huawei.astp.macle.sdk.MacleSdk
import com.huawei.astp.macle.store.MacleAppImpl
import com.huawei.astp.macle.util.NetworkUtils
import com.huawei.astp.macle.util.SystemUtil
import org.json.JSONObject
import java.util.HashMap

object LogReporter {

    private const val TAG = "LogReporter"

    private const val MSG_REPORT = 1
    /**
     * Backing thread for the repeating report task; reportTask posts each later run to this
     * looper.
     */
    private val handler = Handler(HandlerThread("LogReporter").also { it.start() }.looper)

    // Uploads the cached logs, then schedules itself again after the report cycle.
    private val reportTask = object : Runnable {
        override fun run() {
            reportCachedLogs()
            // The message carries this runnable as its callback, so the handler runs it directly,
            // and obj is LogReporter so scheduleReport's hasMessages(MSG_REPORT, this) check finds
            // the pending run.
            Message.obtain(handler, this).apply { obj = LogReporter }
                .also { msg ->
                    msg.what = MSG_REPORT
                }.also { msg ->
                    handler.sendMessageDelayed(msg, reportCycleMillis)
                }
        }
    }


    /**
     * Milliseconds, defaulting to 1000 * 60 * 5 = 300000 (five minutes); it is read at each
     * reschedule, so setReportCycle takes effect from the next cycle.
     */
    private var reportCycleMillis: Long = 1000 * 60 * 5L
    private var currentNetworkType: String? = null
    private var packageName: String? = null
    private var homePageReady = false

    private fun reportPageEvent(param: String, app: MacleAppImpl) {
        val json = JSONObject(param)
        // getString and getLong throw JSONException when a key is missing, and nothing here
        // catches it.
        if (!json.getString("type").equals("page")) return
        val reportEventType =
            when (json.getString("eventName")) {
                "onLoad" -> if (!homePageReady) "homePageFirstLoaded" else "pageFirstLoaded"
                "onShow" -> if (!homePageReady) "homePageFirstStartRender" else "pageFirstStartRender"
                "onReady" -> {
                    // Only the first onReady marks the home page as finished; every onReady also
                    // reports page load timing.
                    if (!homePageReady) {
                        homePageReady = true
                        PerformanceTracker.reportPageLoad(app.appId, app.appVersion, json)
                        "homePageFirstFinishRender"
                    } else {
                        PerformanceTracker.reportPageLoad(app.appId, app.appVersion, json)
                        "pageFirstFinishRender"
                    }
                }
                else -> ""
            }
        val appId = app.appId
        val path = json.getString("path")
        MacleSdk.reportEvent(
            appId,
            reportEventType,
            json.getLong("timestamp"),
            path,
            packageName
        )
    }

    /**
     * The input is in minutes, so "10" becomes 600000 ms; a non-numeric value leaves the previous
     * cycle unchanged.
     */
    fun setReportCycle(newReportCycle: String) {
        try {
            this.reportCycleMillis = newReportCycle.toLong() * 60 * 1000
        } catch (e: NumberFormatException) {
            Log.e(TAG, "covert cycle value failed.")
        }
    }

    fun processLog(type: LogType, content: String, maApp: MacleAppImpl) {
        val logData = convertLog(type, content, maApp) ?: return
        saveLog(logData)
    }

    /**
     * Only error logs produce a record to store; custom and performance logs are handled
     * immediately and return null, so processLog saves nothing for them.
     */
    fun convertLog(type: LogType, content: String, app: MacleAppImpl): LogData? {
        return when (type) {
            LogType.ERROR_LOG -> parseErrorLog(content, app)
            LogType.CUSTOM_LOG -> {
                reportCustomLog(content)
                return null
            }

            LogType.PERFORMANCE_LOG -> {
                reportPageEvent(content, app)
                return null
            }
        }
    }

    private fun reportCustomLog(content: String) {
        val json = JSONObject(content)
        // Any level other than "debug" is written at info level.
        val logLevel = json.optString("level", "debug")
        val logInfo = json.optString("log", "")
        if (logLevel == "debug") {
            Log.d(TAG, logInfo)
        } else {
            Log.i(TAG, logInfo)
        }
    }

    private fun parseErrorLog(content: String, app: MacleAppImpl): LogData? {
        try {
            val logDataFromFwk =
                Gson().fromJson(content, LogDataFromFwk::class.java) ?: return null
            val osLanguage = SystemUtil.getLocaleTag() ?: ""
            return LogData(logDataFromFwk)
                .withAppId(app.appId)
                .withAppName(app.appName)
                .withAppInstanceId(app.appInstanceId)
                .withAppVersion(app.appVersion)
                .withSdkVersion("23.12.0")
                .withDevice(Build.BRAND)
                .withOsInfo("Android")
                .withOsVersion(Build.VERSION.RELEASE)
                .withOsLanguage(osLanguage)
                .withNetwork(getNetworkType())
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, "parse param failed. JsonSyntaxException occurred")
        } catch (e: JsonParseException) {
            Log.e(TAG, "parse param failed. JsonParseException occurred")
        }
        return null
    }

    fun saveLog(data: LogData) {
        // A switch value of 0 drops the record entirely, so nothing reaches the file cache for
        // upload.
        if (MacleSdk.env().settings().getReportCustom().logReportSwitch == 0) {
            Log.e(TAG, "report switch has closed, do not record.")
            return
        }
        LogFileOperator.writeLog(data.toString())
    }

    fun init(context: Context): LogReporter {
        this.apply {
            currentNetworkType = NetworkUtils.getNetworkType(context)
            packageName = context.packageName
            LogFileOperator.init(context)
        }
        return this
    }

    private fun uploadLogs(fileName: String, logList: List<String>) {
        // Each file uploads on its own thread, so the handler thread is not blocked by network
        // calls.
        Thread { sendLogList(logList, fileName) }.start()
    }

    private fun sendLogList(logList: List<String>, fileName: String) {
        // Cached lines are sent as one CRLF-joined body; the file is deleted only in the success
        // callback, so a failed upload leaves it for the next cycle.
        LogReportRequest.upload(logList.joinToString("\r\n")) {
            Log.d(
                TAG, "report success delete ${
                    LogFileOperator.deleteLogFile(
                        fileName
                    )
                }"
            )
        }
    }

    fun getCachedLogs(): HashMap<String, List<String>> {
        // The map is keyed by file name and holds that file's lines; a null read becomes an empty
        // map.
        return LogFileOperator.readAllLogs() ?: hashMapOf()
    }

    private fun reportCachedLogs() {
        getCachedLogs().run {
            if (isEmpty()) return
            forEach { (key, value) ->
                uploadLogs(key, value)
            }
        }
    }

    private fun getNetworkType() = currentNetworkType ?: ""

    fun scheduleReport() {
        // Prevents a second repeating chain; otherwise the first run happens now on the caller's
        // thread, uploading immediately and queuing the next cycle.
        if (handler.hasMessages(MSG_REPORT, this)) {
            Log.e(TAG, "runnable has already exist.")
            return
        } else {
            reportTask.run()
        }
    }

}
