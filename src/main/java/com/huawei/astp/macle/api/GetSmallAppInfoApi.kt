/*
 * Returns the id, name and decoded logo URL of the mini app registered under the host activity's
 * class name. If that lookup fails, the call fails with a "reason" text and nothing else runs.
 */
package com.huawei.astp.macle.api

import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import org.json.JSONObject
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

@MacleNativeApiName("getsmallappinfo")
object GetSmallAppInfoApi : MacleNativeApi {
    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        val activity = context.macleGui.getHostActivity()
        val key = activity.javaClass.name
        val appStore = ActivityAppRegistry.getApp(key)
        if (appStore == null) {
            callback.fail(JSONObject().put("reason", "app not exist, return"))
            return
        }
        val info = JSONObject().apply {
            put("appId", appStore.appId)
            put("name", appStore.appName)

        }

        // The logo is URL-decoded as UTF-8. If decoding throws, the call fails with an errMsg
        // instead, so success is sent only with all three fields filled.
        try {
            info.put("appIcon", URLDecoder.decode(appStore.appLogo, StandardCharsets.UTF_8.name()))
            callback.success(info)
        } catch (e: Exception) {
            callback.fail(JSONObject().put("errMsg", "decode logo url failed."))
        }
    }
}
