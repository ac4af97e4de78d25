/*
 * Reports the status bar height from DisplayUtil under the key xm_string_callback_key; it reads no
 * parameters and never calls fail.
 */
package com.huawei.astp.macle.api

import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.util.DisplayUtil
import org.json.JSONObject

@MacleNativeApiName("getStatusBarHeight")
object GetStatusBarHeightApi : MacleNativeApi {
    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        val resultJson = JSONObject()
        resultJson.put("xm_string_callback_key", DisplayUtil.getStatusBarHeight())
        callback.success(resultJson)
    }
}
