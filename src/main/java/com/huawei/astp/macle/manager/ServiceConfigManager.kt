/*
 * Caches each mini-app version's configuration array, keyed by id and version joined with an
 * underscore. fetchVersionConfig runs the request on a new thread, and its success callback fills
 * the cache. getConfigInfos only reads the cache, so it returns an empty JSONArray until a fetch
 * for that key has succeeded. Both sides lock on the map because reads and writes happen on
 * different threads.
 */
package com.huawei.astp.macle.manager

import android.util.Log
import com.huawei.astp.macle.model.CallbackCodeEnum
import com.huawei.astp.macle.model.CallbackInfo
import com.huawei.astp.macle.sdk.MacleRequest
import com.huawei.astp.macle.util.MacleApiRequests
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

object ServiceConfigManager {
    private const val LOG_TAG = "ServiceConfigManager"
    private val configCache = LinkedHashMap<String, JSONArray>()

    fun getConfigInfos(mappId: String, mappVersionId: String): JSONArray {
        // For example, "a1" and "v2" give "a1_v2". This must match the key built in onSuccess, or
        // the lookup misses.
        val cacheKey = "${mappId}_${mappVersionId}"
        return synchronized(configCache) { configCache[cacheKey] } ?: JSONArray()
    }

    fun fetchVersionConfig(mappId: String, mappVersionId: String) {
        thread {
            MacleApiRequests.requestVersionConfig(mappId, mappVersionId, object : MacleRequest.Callback {

                override fun onFail(errorCode: Int, errorMsg: String) {
                    when (errorCode) {
                        // A host-unavailable failure is logged as a CallbackInfo and all other
                        // failures as code plus message. Either way the cache is left unchanged.
                        CallbackCodeEnum.HOST_APP_UNAVAILABLE.value ->
                            Log.e(LOG_TAG, CallbackInfo(errorCode, errorMsg).toString())

                        else ->
                            Log.e(LOG_TAG, "getVersionConfig fail, errorCode = ${errorCode}, errorMsg = ${errorMsg}")
                    }
                }

                override fun onSuccess(response: String) {
                    // The response's "data" field is itself a JSON string that holds a nested
                    // "data" object. If the field is missing or empty, nothing is cached.
                    val resultData = JSONObject(response).optString("data")
                    if (resultData.isNotEmpty()) {
                        val dataObj = JSONObject(resultData).optJSONObject("data")
                        if (dataObj == null) return
                        // Ids in the response win over the requested ones, so the entry can land
                        // under a different key than the one that was asked for.
                        val mAppId = dataObj.optString("mappId", mappId)
                        val versionId = dataObj.optString("mappVersionId", mappVersionId)
                        val configInfos = dataObj.optJSONArray("configInfos")
                        val cacheKey = "${mAppId}_${versionId}"
                        // A later success for the same key replaces the earlier array.
                        synchronized(configCache) { configCache[cacheKey] = configInfos!! }
                    }
                }
            })
        }
    }
}
