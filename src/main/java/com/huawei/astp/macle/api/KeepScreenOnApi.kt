/*
 * Answers setKeepScreenOn. simpleInvoke stores its context in the companion's savedContext and
 * requires a Boolean keepScreenOn in params. It turns keep-screen-on on or off through
 * ScreenBrightnessUtil and reports "setKeepScreenOn:ok". A missing key or a non-Boolean value
 * gives a localized fail message. buildErrorMessage reads the activity through savedContext, so it
 * works only after simpleInvoke has set it.
 */
package com.huawei.astp.macle.api

import android.app.Activity
import android.util.Log
import com.huawei.astp.macle.R
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.util.ScreenBrightnessUtil
import org.json.JSONObject

@MacleNativeApiName("setKeepScreenOn")
class KeepScreenOnApi: MacleNativeApi{

    fun sendFail(message:String, callback: MacleJsCallback){
        Log.d(LOG_TAG, "setKeepScreenOn fail: $message")
        val result = JSONObject()
        result.put("errMsg", "setKeepScreenOn:$message")
        callback.fail(result)
    }

    fun buildErrorMessage(parsedError:String): String{
        val activity = savedContext.macleGui.hostActivity
        val errorMsg = activity.getString(R.string.keepScreenOnParameterError)
        return "fail $errorMsg $parsedError"
    }

    fun applyKeepScreenOn(keepScreenOn:Boolean, activity: Activity) {
        Log.d(LOG_TAG, "set keepScreenOn flag: $keepScreenOn")
        if (keepScreenOn) {
            ScreenBrightnessUtil.enableKeepScreenOn(activity)
        } else {
            ScreenBrightnessUtil.disableKeepScreenOn(activity)
        }
    }

    fun sendSuccess(callback: MacleJsCallback){
        Log.d(LOG_TAG, "setKeepScreenOn success")
        val successMessage = JSONObject()
        successMessage.put("errMsg", "setKeepScreenOn:ok")
        callback.success(successMessage)
    }

    override fun simpleInvoke(
        context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback
    ) {
        savedContext = context
        Log.d(LOG_TAG, "input: $params")

        val keepScreenOn: Any
        try {
            // JSONObject.get throws when the key is absent, which selects the undefined-value
            // message. An explicit JSON null is returned as JSONObject.NULL and fails the Boolean
            // check instead.
            keepScreenOn = params["keepScreenOn"]
        } catch (e: Exception) {
            val activity = context.macleGui.hostActivity
            var parsedError = activity.getString(R.string.undefinedKeepScreenOn)
            val errorMsg = buildErrorMessage(parsedError)
            return sendFail(errorMsg, callback)
        }
        val activity = context.macleGui.hostActivity
        // There is no coercion, so the string "true" or the number 1 is rejected. After this
        // check, keepScreenOn is smart-cast to Boolean.
        if (keepScreenOn !is Boolean) {
            var parsedError: String = activity.getString(R.string.shouldBeBoolean)
            val errorMsg = buildErrorMessage(parsedError)
            return sendFail(errorMsg, callback)
        }
        applyKeepScreenOn(keepScreenOn, activity)
        sendSuccess(callback)
    }

    companion object {
        val instance = KeepScreenOnApi()
        /**
         * Shared by every call and set on each simpleInvoke. Reading it before the first call
         * throws UninitializedPropertyAccessException.
         */
        lateinit var savedContext: MacleNativeApiContext
        var LOG_TAG: String = "[API:setKeepScreenOn]"
    }
}
