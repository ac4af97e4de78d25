/*
 * Buffers one statistics event and decides whether the buffer should be flushed. The event is
 * appended to a JSON array stored under "common_log" in a SharedPrefsStore whose name is built
 * from the report type, and the time of the first entry in a batch is kept beside it. When the
 * batch reaches the count limit or grows older than the interval, a task from
 * LogTaskFactory.createPerformanceTask is queued on the log executor. The same store is read and
 * cleared by CacheFlushTask and extended by CacheLogTask, so the key names must match across these
 * classes.
 */
package com.huawei.astp.macle.log

import android.text.TextUtils
import android.util.Log
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.store.SharedPrefsStore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BiLogTask : Runnable {
    private val reportType: String
    private val content: JSONObject
    /**
     * Batch size that triggers a flush.
     */
    private val maxCount: Int
    /**
     * Age in milliseconds of the oldest buffered entry after which a flush is triggered.
     */
    private val maxIntervalMillis: Long

    /**
     * log封装类
     *
     * @param reportType 类型
     * @param content    数据json
     * @param count      最大数量
     * @param delay      延迟时间
     */
    constructor(reportType: String, content: JSONObject, count: Int, delay: Long) {
        this.reportType = reportType
        this.content = content
        maxCount = count
        maxIntervalMillis = delay
    }

    override fun run() {
        Log.d(
            "BiLogReporter", content.toString()
        )

        val context = SdkInstanceHolder.instance.getContext()
        // One store per report type; the type "MiniAppOperation" gives the store name
        // "macleMiniAppOperationInfos".
        val sharedPrefsStore = SharedPrefsStore(context, "macle" + reportType + "Infos")

        var previousString = sharedPrefsStore.getValue(
            "common_log"
        ) as String?
        var cachedJsonArray: JSONArray
        // A missing or unparseable cache starts a fresh array, so corrupt earlier entries are
        // dropped rather than failing the task.
        if (previousString != null) {
            try {
                cachedJsonArray = JSONArray(previousString)
            } catch (e: JSONException) {
                cachedJsonArray = JSONArray()
            }
        } else {
            cachedJsonArray = JSONArray()
        }

        cachedJsonArray.put(content)

        val nowString = cachedJsonArray.toString()
        sharedPrefsStore.putString("common_log", nowString)

        // A length of 1 means this entry opened a new batch, so its time is recorded; later
        // entries in the same batch keep that first time.
        if (cachedJsonArray.length() == 1) {
            sharedPrefsStore.putString("first_log_write_time", "" + System.currentTimeMillis())
        }

        var firstLogWriteTime: Long
        val firstLogWriteTimeObject = sharedPrefsStore.getValue("first_log_write_time")
        // A missing, empty or non-numeric timestamp falls back to now, which makes the age about 0
        // so only the count limit can trigger.
        if (firstLogWriteTimeObject is String) {
            val firstLogWriteTimeString = firstLogWriteTimeObject
            if (TextUtils.isEmpty(firstLogWriteTimeString)) {
                firstLogWriteTime = System.currentTimeMillis()
            } else {
                try {
                    firstLogWriteTime = firstLogWriteTimeString.toLong()
                } catch (e: NumberFormatException) {
                    firstLogWriteTime = System.currentTimeMillis()
                }
            }
        } else {
            firstLogWriteTime = System.currentTimeMillis()
        }

        // With maxCount 10 and 9 entries already cached, this entry makes 10 and flushes; with a
        // delay of 60000 and a first write 61000 ms ago it also flushes. The check runs only when
        // a new event arrives.
        if (cachedJsonArray.length() >= maxCount ||
            System.currentTimeMillis() - firstLogWriteTime > maxIntervalMillis
        ) {
            LogManager.getLogExecutor().addTask(
                LogTaskFactory.createPerformanceTask(
                    reportType, null
                )
            )
        }
    }
}
