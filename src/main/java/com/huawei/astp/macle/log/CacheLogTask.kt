/*
 * Stores a batch whose upload failed so a later flush sends it again. The entries are appended, in
 * their original order, to the JSON array kept under "cache_log" in the store for the report type.
 * That array is later read, merged and cleared by CacheFlushTask.
 */
package com.huawei.astp.macle.log

import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.store.SharedPrefsStore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CacheLogTask : Runnable {
    private val reportType: String
    private val data: JSONArray

    /**
     * 缓存数据任务，构造函数传输所需参数
     *
     * @param reportType 类型
     * @param data       数据
     */
    constructor(reportType: String, data: JSONArray) {
        this.reportType = reportType
        this.data = data
    }

    override fun run() {
        val context = SdkInstanceHolder.instance.getContext()
        val sharedPrefsStore = SharedPrefsStore(context, "macle" + reportType + "Infos")
        // The default "" is not valid JSON, so when no cache exists the JSONArray constructor
        // throws and the catch starts an empty array.
        var previousString = sharedPrefsStore.getString(
            "cache_log", ""
        )
        var cachedJsonArray: JSONArray
        try {
            cachedJsonArray = JSONArray(previousString)
        } catch (e: JSONException) {
            cachedJsonArray = JSONArray()
        }

        // Each element is read as a JSONObject; an empty batch adds nothing and rewrites the
        // existing cache unchanged.
        for (i in 0 ..data.length() - 1) {
            cachedJsonArray.put(data[i] as JSONObject)
        }

        val nowString = cachedJsonArray.toString()
        sharedPrefsStore.putString("cache_log", nowString)
    }
}
