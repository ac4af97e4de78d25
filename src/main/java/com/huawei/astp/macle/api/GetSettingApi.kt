/*
 * Answers the getSetting call with the scope authorizations of the mini app registered under the
 * host activity's class name, returned as a map from scope id to a boolean. If the app or its
 * engine is missing, the call fails with a "reason" text before any scopes are read.
 */
package com.huawei.astp.macle.api

import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.sdk.AuthResult
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import org.json.JSONObject

@MacleNativeApiName("getSetting")
object GetSettingApi : MacleNativeApi {
    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        val activity = context.macleGui.getHostActivity()
        val key = activity.javaClass.name
        val appStore = ActivityAppRegistry.getApp(key)
        if (appStore == null) {
            callback.fail(JSONObject().put("reason", "app not exist, return"))
            return
        }
        val engine = appStore.engine
        if (engine == null) {
            callback.fail(JSONObject().put("reason", "engine not exist, return"))
            return
        }
        val allScopes = engine.permissionManager.getScopeAuthItems()
        val scopeJsonObject = JSONObject()
        val scopeArrayJsonObject = JSONObject()
        // Only AuthResult.ALLOW becomes true; every other result becomes false. A repeated scope
        // id overwrites the earlier entry, and an empty list still succeeds with an empty
        // authSetting.
        allScopes.forEach { item ->
            scopeJsonObject.put(item.scopeId, item.result == AuthResult.ALLOW)
        }

        scopeArrayJsonObject.put("authSetting", scopeJsonObject).put("errMsg","getSetting: ok")
        callback.success(scopeArrayJsonObject)
    }
}
