/*
 * Empties the preferences store for reportType and sends its contents to the uploader. Both stored
 * arrays are read, and then the whole store is cleared before anything is parsed or sent. After
 * that, a failed send is recovered only through DataSendTask caching the array again. The
 * common_log entries are appended after the cache_log entries in one uploadInfos array. The array
 * is wrapped with the type, upload time, platform and uidHash, and queued as a DataSendTask on
 * LogDispatcher's uploader.
 */
package com.huawei.astp.macle.log.performance

import android.text.TextUtils
import com.huawei.astp.macle.log.LogDispatcher
import com.huawei.astp.macle.log.callback.LogUploadCallback
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.store.SharedPrefsStore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Description: 上传日志，重置缓存的日志
 */
class LogUploadTask(
    private val reportType: String,
    private val type: String,
    private val callback: LogUploadCallback? = null
) : Runnable {
    override fun run() {
        val context = SdkInstanceHolder.getCurrentInstance().context
        val appInfoStore = SharedPrefsStore(
            context,
            "macle" + reportType
                    + "Infos"
        )

        // 要上传的数据
        val commonLog = appInfoStore.getJsonValue("common_log") as String?
        val cacheLog = appInfoStore.getJsonValue("cache_log") as String?
        // 先清除缓存
        appInfoStore.clearAllSync()
        // Returning here still leaves the store cleared; nothing is queued and the callback is
        // never called.
        if (TextUtils.isEmpty(commonLog) && TextUtils.isEmpty(cacheLog)) {
            return
        }
        val common: JSONArray = if (commonLog != null) {
            try {
                JSONArray(commonLog)
            } catch (e: JSONException) {
                JSONArray()
            }
        } else {
            JSONArray()
        }
        val cache: JSONArray = if (cacheLog != null) {
            try {
                JSONArray(cacheLog)
            } catch (e: JSONException) {
                JSONArray()
            }
        } else {
            JSONArray()
        }
        // Order in uploadInfos: entries from cache_log first, then common_log entries in their
        // stored order.
        val size = common.length()
        for (i in 0 until size) {
            val bean = common[i] as JSONObject
            cache.put(bean)
        }
        //合并数据
        val params = JSONObject()
        params.put("reportType", type)
        params.put("uploadTime", System.currentTimeMillis())
        params.put("uploadPlatform", "Android")
        // The wrapper uses type for reportType, while reportType itself only names the store and
        // is passed on to DataSendTask.
        params.put("uidHash", SdkInstanceHolder.getCurrentInstance().eventHandler.uidHash)
        params.put("uploadInfos", cache)

        LogDispatcher.getUploader().submit(DataSendTask(reportType, params, callback))

    }
}
