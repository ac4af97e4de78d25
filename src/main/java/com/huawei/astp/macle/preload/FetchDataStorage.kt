/*
 * Keeps per-app prefetched entries as JSON object text in a SharedPrefsStore named after the app,
 * and answers reads either as a return value or through a MacleJsCallback. Entries are keyed by
 * path. getFetchData filters them by their fetchType field and reshapes each match into
 * fetchedData, timeStamp, path and query. cacheSize holds the length of the backing prefs file. It
 * is recomputed at construction, after a successful setStorage, and on refreshCacheSize.
 */
package com.huawei.astp.macle.preload

import android.app.Activity
import android.util.Log
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.store.SharedPrefsStore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FetchDataStorage(
    appId: String,
    activity: Activity,
) {
    companion object {
        private const val TAG = "MaFetchDataStorage"
    }

    private val storage: SharedPrefsStore

    private var cacheSize: Long

    /**
     * One store per app, e.g. appId abc gives fetchData.abc.
     */
    private val storageKey: String = String.format(
        "%s.%s", "fetchData", appId
    )

    /**
     * storageKey is declared above this block, so its initializer has already run when the store
     * is opened here.
     */
    init {
        storage = SharedPrefsStore(activity.applicationContext, storageKey)

        cacheSize = computeCacheSize()
    }

    /**
     * Recomputes the size; the stored entries stay.
     */
    fun refreshCacheSize() {
        cacheSize = computeCacheSize()
    }

    /**
     * Returns 0 when the prefs file is absent or the store holds no keys; otherwise returns the
     * file's current length.
     */
    private fun computeCacheSize(): Long {
        val localFilesDir = storage.prefsFile
        if (localFilesDir == null || !localFilesDir.exists()) {
            return 0
        }

        val keys = storage.allKeys
        if (keys.isEmpty()) {
            return 0L
        }

        return localFilesDir.length()
    }

    fun getFetchData(fetchType: String, callback: MacleJsCallback) {

        val keys = storage.allKeys

        val fetchDataList = JSONArray()
        if (keys.isNotEmpty()) {
            for (key in keys) {
                // The stored text must parse as a JSON object, otherwise the JSONObject
                // constructor throws JSONException.
                val item = JSONObject(storage.getJsonValue(key).toString())
                val functionData = JSONObject()
                if (item.optString("fetchType") == fetchType) {
                    functionData.put(
                        "fetchedData",
                        item.optJSONObject("fetchedData")?.opt("data")
                    )
                    functionData.put(
                        "timeStamp",
                        item.optLong("timeStamp")
                    )
                    functionData.put("path", key)
                    functionData.put(
                        "query",
                        item.optJSONObject("query")
                    )
                    fetchDataList.put(functionData)
                }
            }
        } else {
            Log.d(TAG, "getAllStorage:fail,key is empty")
            callback.fail(
                JSONObject().put(
                    "errMsg", "getBackgroundFetchData:fail,no prefetch data"
                )
            )
            return
        }

        callback.success(JSONObject().put("data", fetchDataList))
    }

    /**
     * Returns the stored object for key, or an empty object when key is blank or not stored.
     */
    fun getStorageData(inputParamsObject: JSONObject): JSONObject {
        val key = inputParamsObject.optString("key", "")
        if (key.isEmpty()) {
            return JSONObject()
        }

        val keys = storage.allKeys
        return if (keys.contains(key)) {
            JSONObject(storage.getJsonValue(key).toString())
        } else {
            JSONObject()
        }
    }


    fun setStorage(
        inputParamsObject: JSONObject
    ): Boolean {
        val key = inputParamsObject.optString("key", "")
        if (key.isEmpty()) {
            Log.d(TAG, "setStorage:fail,key is empty")
            return false
        } else {
            try {
                // A missing data field stores nothing but still reports success below.
                val data = inputParamsObject.opt("data")
                if (data != null) {
                    // Any non-null value is saved in its string form.
                    storage.putStringAsync(key, data.toString())
                }
            } catch (e: JSONException) {
                Log.d(TAG, "setStorage:fail,data type not support")
                return false
            }

            Log.d(TAG, "setStorage:success")
            cacheSize = computeCacheSize()
            return true
        }
    }

    /**
     * Both failure paths pass an empty object to fail; success passes the stored text parsed back
     * into an object.
     */
    fun getStorage(inputParamsObject: JSONObject, callback: MacleJsCallback) {
        val key = inputParamsObject.optString("key", "")
        if (key.isEmpty()) {
            callback.fail(JSONObject())
            Log.d(TAG, "getStorage:fail,key is empty")
            return
        } else {
            val keys = storage.allKeys
            if (!keys.contains(key)) {
                callback.fail(JSONObject())
                Log.d(TAG, "getStorage:fail,key is not exist")
                return
            } else {
                val data = storage.getJsonValue(key).toString()
                callback.success(JSONObject(data))
            }
        }
    }
}
