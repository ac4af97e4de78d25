/*
 * Sends a native API's result back to script. Both success and fail serialize the JSONObject, wrap
 * it in a call to onInvokeFinished on the logic or view layer, log it with its direction, and run
 * it through the given JsRunnable.
 */
package com.huawei.astp.macle.api

import com.huawei.astp.macle.engine.BridgeLogger
import com.huawei.astp.macle.engine.JsRunnable
import com.huawei.astp.macle.sdk.MacleJsCallback
import org.json.JSONObject

class InvokeCallback(
    private val jsRunnable: JsRunnable,
    private val callbackId: Int,
    private val isLogicLayer: Boolean
) : MacleJsCallback {
    companion object {
        const val EMPTY_JSON = "{}"
        /**
         * These codes are passed as the second argument of onInvokeFinished so that script can
         * tell success from fail.
         */
        const val TYPE_SUCCESS = 0
        const val TYPE_FAIL = 1
    }

    override fun success(jsonObject: JSONObject) {
        val json = jsonObject.toString()
        val script = buildInvokeScript(callbackId, TYPE_SUCCESS, json)
        val direction = if (isLogicLayer) BridgeLogger.BridgeDirection.NATIVE_TO_LOGIC
            else BridgeLogger.BridgeDirection.NATIVE_TO_VIEW
        BridgeLogger.logSuccess(direction, "Api$callbackId <success>", script)
        jsRunnable.runJavaScript(script)
    }

    override fun fail(jsonObject: JSONObject) {
        val json = jsonObject.toString()
        val script = buildInvokeScript(callbackId, TYPE_FAIL, json)
        val direction = if (isLogicLayer) BridgeLogger.BridgeDirection.NATIVE_TO_LOGIC
            else BridgeLogger.BridgeDirection.NATIVE_TO_VIEW
        BridgeLogger.logFailure(direction, "Api$callbackId <fail>", script)
        jsRunnable.runJavaScript(script)
    }

    private fun buildInvokeScript(callbackId: Int, type: Int, json: String): String {
        // 按逻辑层或视图层选择回调对象
        val scope = if (isLogicLayer) "logicLayer" else "viewLayer"
        // The JSON text is inserted as an object literal. For example, id 7, a fail,
        // {"errMsg":"x"} on the view layer gives viewLayer.onInvokeFinished(7, 1, {"errMsg":"x"}).
        return "$scope.onInvokeFinished($callbackId, $type, $json)"
    }
}
