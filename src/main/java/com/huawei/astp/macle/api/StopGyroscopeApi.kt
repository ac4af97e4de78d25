/*
 * Handles "stopGyroscope". When the host is a MaBaseActivity holding a sensor manager, it
 * unregisters the stored listener and clears both fields. Otherwise it reports that the gyroscope
 * was not enabled. Both results are logged and returned with an errMsg prefixed "stopGyroscope:".
 */
package com.huawei.astp.macle.api

import android.util.Log
import com.huawei.astp.macle.R
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.ui.MaBaseActivity
import org.json.JSONObject

@MacleNativeApiName("stopGyroscope")
object StopGyroscopeApi : MacleNativeApi {

    var TAG = "[API:stopGyroscope]"

    private fun reportFail(message: String, jsCallback: MacleJsCallback) {
        Log.i(TAG, "stopGyroscope fail:$message")
        val result = JSONObject()
        result.put("errMsg", "stopGyroscope:$message")
        jsCallback.fail(result)
    }

    private fun reportSuccess(jsCallback: MacleJsCallback) {
        Log.i(TAG, "stopGyroscope success")
        val result = JSONObject()
        result.put("errMsg", "stopGyroscope:ok")
        jsCallback.success(result)
    }

    private var apiContext: MacleNativeApiContext? = null

    override fun simpleInvoke(
        apiContext: MacleNativeApiContext,
        jsonParams: JSONObject,
        jsCallback: MacleJsCallback
    ) {
        this.apiContext = apiContext
        val activity = apiContext.macleGui.hostActivity
        // A host that is not a MaBaseActivity always takes this branch, because only that type
        // holds the sensor fields.
        if (activity !is MaBaseActivity || activity.sensorManager == null) {
            reportFail("fail ${apiContext.macleGui.hostActivity.getString(R.string.gyroscopeSensorHaveNotEnabled)}", jsCallback)
        } else {
            activity.sensorManager?.unregisterListener(activity.sensorListener)
            // Clearing both fields lets a later startGyroscope pass its already-enabled check. A
            // second stop in a row fails.
            activity.sensorManager = null
            activity.sensorListener = null
            reportSuccess(jsCallback)
        }
    }
}
