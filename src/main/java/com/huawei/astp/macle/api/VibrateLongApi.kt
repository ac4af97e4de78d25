/*
 * Handles vibrateLong by vibrating the host activity's device for 400 ms through VibrateUtil, then
 * reporting success or failure to the JavaScript callback.
 */
package com.huawei.astp.macle.api

import android.util.Log
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.util.VibrateUtil
import org.json.JSONObject

@MacleNativeApiName("vibrateLong")
object VibrateLongApi : MacleNativeApi {
    var logTag: String = "[API:vibrateLong]"

    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        val activity = context.macleGui.hostActivity
        // 10.toLong() binds before the division, so 1000 * 4 = 4000 is divided by 10L, giving 400L
        // milliseconds.
        val time = 1000 * 4 / 10.toLong()
        Log.d(logTag, "callVibrateService: $time ms")
        try {
            // 调用工具类的 vibrate 方法
            VibrateUtil.vibrate2(time, activity)
            VibrateUtil.reportSuccess("vibrateLong:ok", callback)
        } catch (e: Exception) {
            VibrateUtil.reportFailure("vibrateLong:fail", callback)
        }
    }
}
