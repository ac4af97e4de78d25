/*
 * Adds one report entry to the common_log JSON array in the preferences store named for
 * reportType, then decides whether the batch is due for upload. When a cached entry has
 * reportEvent Ma9073004 and the same reportParams.miniAppId as the new entry, the new entry's logs
 * are appended to that entry; otherwise the new entry becomes a new element. The first element
 * written into an empty list stamps first_log_write_time. A performance task is queued on
 * LogDispatcher once the list reaches maxOperatingLogNum, or once that stamp is older than
 * maxLogTimeSpan.
 */
package com.huawei.astp.macle.log.performance

import android.util.Log
import com.huawei.astp.macle.log.LogDispatcher
import com.huawei.astp.macle.log.LogTaskFactory
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.store.SharedPrefsStore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LogMergeTask(private val reportType: String, private val content: JSONObject) : Runnable {

    override fun run() {
        val context = SdkInstanceHolder.getCurrentInstance().context
        val appInfoStore = SharedPrefsStore(context, "macle${reportType}Infos")
        val commonLog = appInfoStore.getJsonValue("common_log") as String?
        val logs: JSONArray = if (commonLog != null) {
            try {
                // Stored text that cannot be parsed is replaced by an empty list, and the write
                // below then overwrites it.
                JSONArray(commonLog)
            } catch (e: JSONException) {
                JSONArray()
            }
        } else {
            JSONArray()
        }
        var added = false
        for (i in 0 until logs.length()) {
            val bean = logs[i] as JSONObject
            if (bean["reportEvent"] == "Ma9073004") {
                val oldJsErrorLog = bean.getJSONObject("reportParams")
                val appId = oldJsErrorLog.getString("miniAppId")
                // Every matching cached entry receives the new logs, not only the first one.
                // Whenever a cached Ma9073004 entry exists, content must carry reportParams with
                // miniAppId and logs, or getString or getJSONArray throws.
                if (content.getJSONObject("reportParams").getString("miniAppId") == appId) {
                    val oldJsErrorLogLogs = oldJsErrorLog.getJSONArray("logs")
                    val newJsErrorLogLogs =
                        content.getJSONObject("reportParams").getJSONArray("logs")
                    for (j in 0 until newJsErrorLogLogs.length()) {
                        oldJsErrorLogLogs.put(newJsErrorLogLogs[j])
                    }
                    added = true
                    Log.d("BiLogReporter", bean.toString())
                }
            }
        }
        if (!added) {
            logs.put(content)
        }
        // The list is stored before the threshold check, so an upload queued below includes this
        // entry.
        appInfoStore.putStringSync("common_log", logs.toString())
        // 如果本次新增的上报日志是当前缓存中唯一的一个，就重置开始时间。
        if (!added && logs.length() == 1) {
            // Length 1 with nothing merged means this write began the list, so the age window
            // restarts now.
            appInfoStore.putStringSync("first_log_write_time", "" + System.currentTimeMillis())
        }
        val firstLogTimeStr: Any? = appInfoStore.getJsonValue("first_log_write_time")
        // A missing, empty or non-numeric stamp falls back to the current time, so only the count
        // condition can trigger an upload.
        var firstLogTime: Long = firstLogTimeStr?.let { it ->
            if (it !is String || it.isEmpty()) null else {
                it.toLongOrNull()
            }
        } ?: System.currentTimeMillis()
        // With maxOperatingLogNum 20, the 20th stored element triggers an upload. Merged logs do
        // not raise the count. With a 60000 ms span, an entry added 61 s after the first triggers
        // an upload even with only 2 elements.
        if (logs.length() >= SdkInstanceHolder.getCurrentInstance().settings().maxOperatingLogNum ||
            System.currentTimeMillis() - firstLogTime > SdkInstanceHolder.getCurrentInstance().miniAppConfigInfo.maxLogTimeSpan) {
            LogDispatcher.getDispatcher().submit(LogTaskFactory.createPerformanceTask(reportType, null))
        }
    }
}
