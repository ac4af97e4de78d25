/*
 * Delivers the outcome of a native request back to script. Each of success, fail and preload
 * builds a call to onInvokeFinished on either the logic layer or the view layer, logs it with the
 * matching bridge direction, and runs it through the given JsRunnable. The callback id ties the
 * result to the pending script request, and the state code says which outcome it was.
 */
package com.huawei.astp.macle.api

import com.huawei.astp.macle.engine.BridgeLogger
import com.huawei.astp.macle.engine.JsRunnable
import com.huawei.astp.macle.sdk.MacleRequestCallBack
import org.json.JSONObject

/**
 * isLogicLayer selects both the script object that receives the result and the direction recorded
 * in the bridge log.
 */
class InvokeCallback2 constructor(
    private val jsRunnable: JsRunnable,
    private val callbackId: Int, private val isLogicLayer: Boolean
) : MacleRequestCallBack {

    override fun success(result: JSONObject) {
        val script = buildInvokeFinishedScript(
            callbackId, SUCCESS_TYPE, result.toString()
        )
        BridgeLogger.logMessage(
            if (isLogicLayer) BridgeLogger.BridgeDirection.NATIVE_TO_LOGIC else BridgeLogger.BridgeDirection.NATIVE_TO_VIEW,
            "Api$callbackId <success>", script
        )
        jsRunnable.runJavaScript(script)
    }

    override fun fail(result: JSONObject) {
        val script = buildInvokeFinishedScript(
            callbackId, FAIL_TYPE, result.toString()
        )
        BridgeLogger.logMessage(
            if (isLogicLayer) BridgeLogger.BridgeDirection.NATIVE_TO_LOGIC else BridgeLogger.BridgeDirection.NATIVE_TO_VIEW,
            "Api$callbackId <fail>", script
        )
        jsRunnable.runJavaScript(script)
    }

    override fun preload(result: JSONObject?) {
        // result may be null here. Kotlin's toString on a null receiver yields "null", so the
        // script then receives the JS value null.
        val script = buildInvokeFinishedScript(
            callbackId, PRELOAD_TYPE, result.toString()
        )
        BridgeLogger.logMessage(
            if (isLogicLayer) BridgeLogger.BridgeDirection.NATIVE_TO_LOGIC else BridgeLogger.BridgeDirection.NATIVE_TO_VIEW,
            "Api$callbackId <preload>", script
        )
        jsRunnable.runJavaScript(script)
    }

    fun buildInvokeFinishedScript(
        callbackId: Int,
        invokeState: Int,
        result: String
    ): String {
        val layer = if (isLogicLayer) "logicLayer" else "viewLayer"
        // The result is spliced in as raw JSON text, so it arrives as a JS object literal. For
        // example, id 7, success and {"a":1} give logicLayer.onInvokeFinished(7, 0, {"a":1}).
        return "$layer.onInvokeFinished($callbackId, $invokeState, $result)"
    }

    companion object {
        /**
         * State codes passed as the second argument of onInvokeFinished.
         */
        const val SUCCESS_TYPE = 0
        const val FAIL_TYPE = 1
        const val PRELOAD_TYPE = 2
        const val EMPTY_JSON = "{}"
    }
}
