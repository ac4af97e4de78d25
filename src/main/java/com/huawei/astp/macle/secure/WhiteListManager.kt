/*
 * Caches each mini app's URL whitelist and its enabled flag in memory, keyed by appId, for
 * SafeWebClient to read. requestWhiteList starts a background query for an appId that has no
 * stored entry. WhiteListCallback parses the nested response and stores the raw whitelist string.
 * The maps are concurrent, so the callback can write while WebView code reads.
 */
package com.huawei.astp.macle.secure

import android.text.TextUtils
import android.util.Log
import com.huawei.astp.macle.model.CallbackCodeEnum
import com.huawei.astp.macle.model.CallbackInfo
import com.huawei.astp.macle.sdk.MacleRequest
import com.huawei.astp.macle.util.MacleApiRequests
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object WhiteListManager {
    private const val TAG = "WhiteListManager"

    private val whiteLists: MutableMap<String, String> = ConcurrentHashMap()
    /**
     * An appId with no entry counts as disabled.
     */
    private val whiteListEnabled: MutableMap<String, Boolean> = ConcurrentHashMap()

    fun getWhiteList(appId: String): String? {
        return whiteLists[appId]
    }

    fun setWhiteListEnabled(appId: String, enabled: Boolean) {
        whiteListEnabled.put(appId, enabled)
    }

    fun isWhiteListEnabled(appId: String): Boolean {
        return whiteListEnabled.get(appId) == true
    }

    fun requestWhiteList(appId: String) {
        // Only stored results stop a refetch; after an empty or failed response, the next call
        // queries again.
        if (whiteLists.containsKey(appId)) {
            Log.i(TAG, "mini app whiteList exist")
            return
        }
        val callback = WhiteListCallback(appId)
        // Repeated calls made before the first response arrives each start their own thread.
        val thread = Thread { MacleApiRequests.queryWhiteList(appId, callback) }
        thread.start()
    }

    class WhiteListCallback(private val appId: String) : MacleRequest.Callback {
        override fun onSuccess(response: String) {
            // Expects nested JSON text, e.g. {"data":"{\"data\":\"{\\\"whiteList\\\":...}\"}"};
            // malformed text throws JSONException out of this callback.
            val json = JSONObject(response)
            val result = json.optString("data")
            val jsonObject = JSONObject(result)
            val data = jsonObject.optString("data")
            if (TextUtils.isEmpty(data)) {
                Log.i(TAG, "whiteList empty")
                return
            }
            val dataJson = JSONObject(data)
            // A missing "whiteList" key stores "", which blocks refetching, and matchWhiteList
            // then treats it as empty.
            whiteLists.put(appId, dataJson.optString("whiteList"))
        }

        override fun onFail(errorCode: Int, errorMessage: String) {
            Log.e(TAG, "query mini app white list failed.")
            // Nothing is stored on failure; only the host-app-unavailable code gets extra logging.
            if (errorCode == CallbackCodeEnum.HOST_APP_UNAVAILABLE.value) {
            val callbackInfo = CallbackInfo(errorCode, errorMessage)
                Log.e(TAG, callbackInfo.toString())
            }
        }
    }
}
