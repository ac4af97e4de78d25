/*
 * Handles the applyUpdate call from script by finding the app bound to the host activity's class
 * name, giving it a new instance id and starting it again in the same GUI.
 */
package com.huawei.astp.macle.api

import android.util.Log
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.sdk.MacleGui
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import org.json.JSONObject

@MacleNativeApiName("applyUpdate")
object ApplyUpdateApi : MacleNativeApi {
    var tag = "[API:applyUpdate]"

    override fun simpleInvoke(
        context: MacleNativeApiContext,
        params: JSONObject, callback: MacleJsCallback
    ) {
    }

    override fun invoke(
        context: MacleNativeApiContext,
        params: JSONObject, callback: MacleJsCallback
    ) {
        try {
            Log.i(tag, "input: $params")
            // The registry is keyed by the host activity's class name, so the lookup uses that
            // name. If no app is found, or refreshInstanceId yields null, the restart is skipped.
            val className = context.macleGui.hostActivity.javaClass.name
            val app = ActivityAppRegistry.getApp(className)
            app?.refreshInstanceId()?.let {
                val sdk: MacleGui = context.macleGui
                it.startInGui(sdk)
            }
        } catch (e: Exception) {
            Log.e(tag, "fail: ${e.message}")
            callback.fail()
        }
    }
}
