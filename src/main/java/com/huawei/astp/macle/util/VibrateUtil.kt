/*
 * Wraps device vibration and the JSON replies sent to a JS callback. Both reply helpers place
 * their message under the errMsg key, on the success path and the failure path alike.
 */
package com.huawei.astp.macle.util

import android.app.Activity
import android.content.Context
import android.os.Vibrator
import android.util.Log
import com.huawei.astp.macle.sdk.MacleJsCallback
import org.json.JSONObject

object VibrateUtil {
    private var logTag = "[VibrateUtil]"
    private const val SHORT_VIBRATE_MS = 15L
    private const val LONG_VIBRATE_MS = 400L

    /**
     * The duration is passed straight to the system Vibrator in milliseconds.
     */
    fun vibrate2(duration: Long, activity: Activity) {
        val v = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // vibrate for the given duration
        v.vibrate( duration)
    }

    fun reportSuccess(action: String?, callback: MacleJsCallback) {
        val successResult = JSONObject()
        // With org.json, putting a null value removes the key, so a null action yields an empty
        // object.
        successResult.put("errMsg", action)
        callback.success(successResult)
    }

    fun reportFailure(failedMsg: String, callback: MacleJsCallback) {
        // Failures are logged before replying, while successes are not.
        Log.i(logTag, "vibrate fail: $failedMsg")
        val failResult = JSONObject()
        failResult.put("errMsg", failedMsg)
        callback.fail(failResult)
    }


}
