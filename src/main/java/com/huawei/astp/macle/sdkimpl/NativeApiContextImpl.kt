/*
 * Gives native APIs the GUI they run in, the SDK environment, and the id of the mini app behind
 * the GUI's host activity. The environment is read once at construction, so SdkInstanceHolder must
 * be initialized first.
 */
package com.huawei.astp.macle.sdkimpl

import android.app.Activity
import android.util.Log
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.sdk.MacleEnv
import com.huawei.astp.macle.sdk.MacleGui
import com.huawei.astp.macle.sdk.MacleNativeApiContext

class NativeApiContextImpl(private val macleGui: MacleGui) : MacleNativeApiContext {
    private val env : MacleEnv = SdkInstanceHolder.currentInstance;

    override fun getMacleGui(): MacleGui {
        return macleGui
    }

    override fun getAppId(): String {
        val activity: Activity = macleGui.hostActivity
        val activityName = activity.javaClass.name
        // Apps are found by the host activity's class name; no match logs and returns an empty id.
        val app = ActivityAppRegistry.getApp(activityName) ?: run {
            Log.e("NativeApiContext", "getAppId get app error")
            return ""
        }
        return app.appId
    }

    override fun getEnv(): MacleEnv {
        return env
    }
}
