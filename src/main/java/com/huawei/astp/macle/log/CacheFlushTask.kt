/*
 * Drains a report type's store and hands its entries to the uploader. It reads the operation batch
 * from "common_log" and the earlier failed uploads from "cache_log", then clears the whole store
 * before doing anything else. Both arrays are merged into one, with the operation entries placed
 * after the earlier ones, and sent as a LogUploadTask on the upload executor. If the upload fails,
 * LogUploadTask writes the batch back through CacheLogTask.
 */
package com.huawei.astp.macle.log

import android.text.TextUtils
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.store.SharedPrefsStore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CacheFlushTask : Runnable {
    private val reportType: String

    /**
     * 缓存刷新任务，构造时传入参数
     *
     * @param reportType 类型
     */
    constructor(reportType: String) {
        this.reportType = reportType
    }

    override fun run() {
        val context = SdkInstanceHolder.instance.getContext()
        val sharedPrefsStore = SharedPrefsStore(context, "macle" + reportType + "Infos")

        val cachedStringOperation = sharedPrefsStore.getValue("common_log") as String?
        val cachedStringPerformance = sharedPrefsStore.getValue("cache_log") as String?

        sharedPrefsStore.clearAllSync()

        // Nothing to upload when both keys are missing or empty.
        if (TextUtils.isEmpty(cachedStringOperation) && TextUtils.isEmpty(cachedStringPerformance)) {
            return
        }

        var cachedJsonArrayOperation: JSONArray
        if (cachedStringOperation != null) {
            try {
                cachedJsonArrayOperation = JSONArray(cachedStringOperation)
            } catch (e: JSONException) {
                cachedJsonArrayOperation = JSONArray()
            }
        } else {
            cachedJsonArrayOperation = JSONArray()
        }

        var cachedJsonArrayPerformance: JSONArray
        if (cachedStringPerformance != null) {
            try {
                cachedJsonArrayPerformance = JSONArray(cachedStringPerformance)
            } catch (e: JSONException) {
                cachedJsonArrayPerformance = JSONArray()
            }
        } else {
            cachedJsonArrayPerformance = JSONArray()
        }

        // Appends operation entries after the earlier failed ones; an empty operation array gives
        // the empty range 0..-1, so nothing is added.
        for (i in 0 ..cachedJsonArrayOperation.length() - 1) {
            cachedJsonArrayPerformance.put(cachedJsonArrayOperation[i] as JSONObject)
        }

        LogManager.getUploadExecutor().addTask(
            LogUploadTask(
                reportType, cachedJsonArrayPerformance
            )
        )
    }
}
