/*
 * Handles openSetting. It finds the app for the host activity, collects the engine's current scope
 * permissions as a map from scope id to an allowed flag, opens the authorization settings screen
 * for that app, and returns the map to script at once. The returned map reflects the state before
 * the user changes anything on that screen.
 */
package com.huawei.astp.macle.api

import android.content.Intent
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.model.ScopeAuthItem
import com.huawei.astp.macle.sdk.AuthResult
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.ui.AuthSettingActivity
import org.json.JSONException
import org.json.JSONObject

@MacleNativeApiName("openSetting")
object OpenSettingApi : MacleNativeApi {

    const val tag = "MaOpenSetting"

    @Throws(JSONException::class)
    override fun simpleInvoke(
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback
    ) {
        val resultJson = JSONObject()
        val activity = context.macleGui.hostActivity
        val activityName = activity.javaClass.name
        val maApp = ActivityAppRegistry.getApp(activityName)
        // Fails early when no app is registered for this activity class or the app has no engine,
        // because the permission list comes from the engine.
        if (maApp == null) {
            resultJson.put("errMsg", "get maApp failed")
            callback.fail(resultJson)
            return
        }
        val engine = maApp.engine
        if (engine == null) {
            resultJson.put("errMsg", "engine not exist, return")
            callback.fail(resultJson)
            return
        }
        val authItems: List<ScopeAuthItem> = engine.permissionManager.getScopeAuthItems()
        val authSettings = JSONObject()
        // Any result other than ALLOW is reported as false. If scope ids repeat, the last item's
        // value is kept.
        for (authItem in authItems) {
            authSettings.put(authItem.scopeId, authItem.result == AuthResult.ALLOW)
        }
        val openSettingParams = JSONObject().put("authSetting", authSettings)
        // The settings screen receives the app id, the app name and the host activity's class
        // name, the same key used for the registry lookup above.
        val intent = Intent(activity, AuthSettingActivity::class.java)
        intent.putExtra("appId", maApp.appId)
        intent.putExtra("appName", maApp.appName)
        intent.putExtra("activityName", activity.javaClass.name)
        activity.startActivity(intent)
        // Success is reported right after the activity is started, without waiting for the
        // settings screen to close.
        openSettingParams.put("errMsg", "openSetting: ok")
        callback.success(openSettingParams)
    }
}
