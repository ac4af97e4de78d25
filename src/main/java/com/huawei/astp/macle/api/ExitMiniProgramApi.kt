/*
 * Ends the mini program by finishing its host activity, then reports success to the JS caller with
 * an empty JSON object. It does all its work in invoke and leaves simpleInvoke empty.
 */
package com.huawei.astp.macle.api

import android.util.Log
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import org.json.JSONObject

@MacleNativeApiName("exitMiniProgram")
object ExitMiniProgramApi : MacleNativeApi {
    var LOG_TAG = "[API:exitMiniProgram]"
    override fun simpleInvoke(
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback
    ) {
        // Handled by invoke.
    }

    override fun invoke(
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback
    ) {
        val hostActivity = context.macleGui.hostActivity
        Log.i(LOG_TAG, "finish current activity: [" + hostActivity.javaClass.name + "]")
        // finish() only asks Android to close the activity, so the success callback below still
        // runs. The page therefore gets its answer before the activity is torn down.
        hostActivity.finish()
        callback.success(JSONObject())
    }
}
