/*
 * Builds each native result into a JavaScript call of the form
 * window.JSBridge.onSuccess('<callbackId>', {code, data}), logs it through BridgeLogger, and hands
 * the string to the JsRunnable to execute. Success and failure use the same JS entry point and
 * differ only in the code value (200 or -1) and in the logger method called.
 */
package com.huawei.astp.macle.api

import android.text.TextUtils
import com.huawei.astp.macle.engine.BridgeLogger
import com.huawei.astp.macle.engine.JsRunnable
import com.huawei.astp.macle.sdk.MacleJsCallback
import org.json.JSONObject

class JsBridgeCallback(private val jsRunnable: JsRunnable, private val callbackId: String) : MacleJsCallback {
    /**
     * A non-empty xm_string_callback_key in data replaces the whole data object with that string.
     * Otherwise the object itself is embedded. For example, success with {"a":1} and id 7 gives
     * onSuccess('7', …) with code 200 and data {"a":1}.
     */
    private fun buildJsonStrWithCallback(callbackId: String, code: Int, data: JSONObject): String {
        val macleCallbackKey = data.optString("xm_string_callback_key", "")
//        检查返回结果是否为String类型
        val realJson = JSONObject().put("code", code)
        if (macleCallbackKey.isEmpty()) {
            realJson.put("data", data)
        } else {
            if (!TextUtils.isEmpty(macleCallbackKey)) {
//                加载携带自定义字段的返回结果
                realJson.put("data", macleCallbackKey)
            }
        }
//        成功和失败都通过 onSuccess 回调，结果由 code 区分
        return "window.JSBridge.onSuccess" + "('" + callbackId + "', " + realJson + ")"
    }

    override fun fail(jsonObject: JSONObject) {
        val jsonStrWithCallback: String =
            this.buildJsonStrWithCallback(this.callbackId, ERROR_CODE, jsonObject)
        BridgeLogger.logFailure(
            BridgeLogger.BridgeDirection.XM_NATIVE_SCHEMA,
            "Api" + this.callbackId + " <fail>",
            jsonStrWithCallback
        )
        this.jsRunnable.runJavaScript(jsonStrWithCallback)
    }

    override fun success(jsonObject: JSONObject) {
        val jsonStrWithCallback: String =
            this.buildJsonStrWithCallback(this.callbackId, SUCCESS_CODE, jsonObject)
        BridgeLogger.logSuccess(
            BridgeLogger.BridgeDirection.XM_NATIVE_SCHEMA,
            "Api" + this.callbackId + " <success>",
            jsonStrWithCallback
        )
        this.jsRunnable.runJavaScript(jsonStrWithCallback)
    }

    companion object {
        /**
         * The JS side reads these two values to tell a success from a failure, because both go
         * through onSuccess.
         */
        private const val SUCCESS_CODE = 200
        private const val ERROR_CODE = -1
    }
}
