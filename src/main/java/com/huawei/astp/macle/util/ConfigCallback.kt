/*
 * Turns the raw config response text into a ConfigInfo for a MacleCallback: it reads the "data"
 * field, parses it with Gson as RsMiniAppConfigInfo and passes on its data, or reports failure
 * with null.
 */
package com.huawei.astp.macle.util

import android.util.Log
import com.google.gson.Gson
import com.huawei.astp.macle.model.ConfigInfo
import com.huawei.astp.macle.model.RsMiniAppConfigInfo
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleRequest
import org.json.JSONObject

internal class ConfigCallback(private val callback: MacleCallback<ConfigInfo>): MacleRequest.Callback {
    override fun onSuccess(response: String) {
        val jsonObject = JSONObject(response)
        val data = jsonObject.optString("data", "")
        val rsMiniAppConfigInfo = Gson().fromJson(data, RsMiniAppConfigInfo::class.java)
        // Gson returns null for an empty string, so a missing "data" field ends here as a failure.
        if (rsMiniAppConfigInfo == null) {
            callback.onFail(null)
            return
        }
        callback.onSuccess(rsMiniAppConfigInfo.data)
    }

    override fun onFail(code: Int, errorMsg: String) {
        Log.e("InternalRequestUtil", "request getGlobalConfig failed.")
        callback.onFail(null)
    }
}
