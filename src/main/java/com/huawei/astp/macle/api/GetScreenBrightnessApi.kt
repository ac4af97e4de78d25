/*
 * Returns the current screen brightness to the mini-program under the name getScreenBrightness.
 * simpleInvoke reads the value through ScreenBrightnessUtil for the host activity and reports it
 * with notifySuccess. Any exception thrown while reading is caught and reported through notifyFail
 * instead.
 */
package com.huawei.astp.macle.api

import android.util.Log
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.util.ScreenBrightnessUtil
import org.json.JSONObject

/**
 * 实现接口：
 * GetScreenBrightnessApi:获取屏幕亮度
 */
@MacleNativeApiName("getScreenBrightness")
object GetScreenBrightnessApi: MacleNativeApi {
    private var logTag = "[API:getScreenBrightness]"

    /**
     * 返回错误信息
     */
    fun notifyFail(callback: MacleJsCallback) {
        Log.i(logTag, "getScreenBrightness fail")
        val result = JSONObject()
        // Every failure yields this same fixed errMsg, whatever exception was caught.
        result.put("errMsg", "getScreenBrightness:fail")
        callback.fail(result)
    }

    /**
     * 成功返回屏幕亮度
     */
    fun notifySuccess(value: Float,callback: MacleJsCallback) {
        val result = JSONObject()
        // The Float is sent as is, next to errMsg "getScreenBrightness:ok", so the caller gets
        // both the value and a success marker in one object.
        result.put("value", value)
        result.put("errMsg", "getScreenBrightness:ok")
        Log.i(logTag, "getScreenBrightness success, result: " + result)
        callback.success(result)
    }

    override fun simpleInvoke(
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback
    ) {
        try {
            val activity = context.macleGui.hostActivity
            // 获取屏幕亮度
            val value = ScreenBrightnessUtil.getScreenBrightness(activity)
            // 成功，返回屏幕亮度
            notifySuccess(value, callback)
        }  catch(e:Exception) {
            notifyFail(callback)
        }
    }
}
