/*
 * Handles vibrateShort by asking the vibration utility for a 15 ms vibration on the host activity
 * and reporting success or failure through that utility.
 */
package com.huawei.astp.macle.api

import android.util.Log
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.util.VibrateUtil
import org.json.JSONException
import org.json.JSONObject

@MacleNativeApiName("vibrateShort")
object VibrateShortApi : MacleNativeApi{
    var tag = "[API:vibrateShort]"
    
    @Throws(JSONException::class)
    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        val activity = context.macleGui.hostActivity
        // Fixed vibration length in milliseconds. No params are read.
        val timeout = 15L
        Log.d(tag, "callVibrateService: $timeout ms")
        try {
            VibrateUtil.vibrate2(timeout, activity)
            VibrateUtil.reportSuccess("vibrateShort:ok", callback)
        } catch (e: Exception) {
            VibrateUtil.reportFailure("vibrateShort:fail", callback)
        }
    }
}
