/*
 * Runs a mini app's logic layer in one WebView that loads framework/service/service.html under
 * rootPath, and connects it to native code in both directions. JavaScript reaches native code
 * through the LogicLayerBridge object, registered as "logicLayerNative". Each bridge call is
 * posted to the main looper and then sent to command dispatch, event handling or forwarding to
 * view layers. Native code answers by building logicLayer.onNativeNotify or logicLayer.onNotify
 * script strings and running them in the same WebView. start loads the page; onServiceStart then
 * starts the view layer, sets the user data path and runs update checks off the main thread.
 */
package com.huawei.astp.macle.engine

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.webkit.JavascriptInterface
import com.huawei.astp.macle.api.InvokeCallback
import com.huawei.astp.macle.api.InvokeCallback2
import com.huawei.astp.macle.sdk.MacleGui
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.store.AppDiskStore
import com.huawei.astp.macle.util.file.AppFileDir
import org.json.JSONObject

/**
 * 迅盟沙箱引擎。
 */
class LogicEngine constructor(
    val gui: MacleGui,
    val rootPath: AppFileDir,
    val miniAppEngine: MiniAppEngine,
) : LogicNativeHandler() {

    companion object {
        const val LOG_TAG = "LogicEngine"

        /**
         * Only runs the engine's update check and the framework update check for rootPath;
         * onServiceStart calls it on a new Thread so neither check blocks the main thread.
         */
        private fun releaseResources(logicEngine: LogicEngine) {
            logicEngine.miniAppEngine.checkUpdate()
            AppDiskStore.checkFrameworkUpdate(logicEngine.rootPath)
        }
    }

    // ==================== 迅盟协议 ====================

    /** 迅盟协议内部通信实现 */
    inner class LogicLayerBridge {
        /**
         * All bridge methods post to this handler because WebView calls JavascriptInterface
         * methods on its own background thread, while the handlers they reach touch views and the
         * WebView.
         */
        val mainHandler = Handler(Looper.getMainLooper())
        val logicThread = HandlerThread("LogicToNative").apply { start() }
        val logicHandler = Handler(logicThread.looper).also { logicThread.quitSafely() }

        @JavascriptInterface
        fun invoke(command: String, inputParams: String, callbackId: Int) {
            // The JavaScript call returns at once; the result reaches JavaScript later through the
            // callback that onCommandResult builds from callbackId.
            mainHandler.post {
                onCommandResult(command, inputParams, callbackId)
            }
        }

        @JavascriptInterface
        fun notifyNative(event: String, paramsString: String) {
            mainHandler.post {
                onEvent(event, paramsString)
            }
        }

        @JavascriptInterface
        fun notifyViewLayer(event: String, webViewIds: String, paramsString: String) {
            mainHandler.post {
                onViewDataChanged(event, webViewIds, paramsString)
            }
        }
    }

    val webView: WebViewForMiniApp

    init {
        val activity = gui.getHostActivity()
        // Same relative path that start resolves against rootPath. The interface is added here,
        // before any page load, because added interfaces only appear in pages loaded afterwards.
        webView = WebViewForMiniApp("framework/service/service.html", activity)
        webView.addJsInterface(LogicLayerBridge(), "logicLayerNative")
    }

    // ==================== JsBridge 实现 ====================

    override fun onServiceStart() {
        miniAppEngine.startViewLayer()

        val pathSet = "ma.env.USER_DATA_PATH='mafile://usr'"
        webView.runJavaScript(pathSet)

        // 在后台线程中执行
        Thread { releaseResources(this) }.start()
    }

    override fun onViewDataChanged(event: String, viewIds: String, params: String) {
        sendToView(event, viewIds, params, miniAppEngine)
    }

    override fun emitEvent(event: String, viewId: String, params: String) {
        // params is inserted unquoted, so it must be a valid JS expression such as JSON, while
        // event and viewId sit inside single quotes. For example, dispatchEvent("x", "{}") runs
        // logicLayer.onNativeNotify('x','',{}).
        val js = "logicLayer.onNativeNotify('$event','$viewId',$params)"
        BridgeLogger.logModuleEntry(
            BridgeLogger.Channel.NATIVE_TO_LOGIC,
            event,
            js
        )
        webView.runJavaScript(js)
    }

    override fun dispatchEvent(event: String, params: String) {
        // An empty viewId is inserted between the quotes, giving '' in the generated call.
        emitEvent(event, "", params)
    }

    override fun start() {
        BridgeLogger.reset()
        BridgeLogger.logModuleEntry(
            BridgeLogger.Channel.NATIVE_TO_LOGIC,
            "",
            "==LOGIC LAYER START=="
        )
        // Builds a file URL from the absolute path, so the page loads straight from disk and not
        // from an asset or network URL.
        val file = rootPath.resolve("framework/service/service.html").toFile()
        val pathUrl = file.toURI().toURL().toString()
        webView.loadUrl(pathUrl)
    }

    override fun onCommandResult(command: String, inputParams: String, callbackId: Int) {
        BridgeLogger.logModuleEntry(
            BridgeLogger.Channel.LOGIC_INVOKE_NATIVE,
            "Api$callbackId $command",
            inputParams
        )

        // The default callback is created before the try so the catch can always report failure
        // under the same callbackId. For "request", dispatch receives InvokeCallback2 instead, but
        // a thrown exception is still reported through this InvokeCallback.
        val callback = InvokeCallback(webView, callbackId, true)
        try {
            if (command == "request") {
                miniAppEngine.api.dispatch(
                    gui, command, inputParams,
                    InvokeCallback2(webView, callbackId, true)
                )
            } else {
                dispatchCommand(command, inputParams, callback, miniAppEngine, gui)
            }
        } catch (_: Exception) {
            // Any exception from either dispatch path becomes a fail result with an errMsg, so the
            // JavaScript caller is answered and not left waiting.
            callback.fail(JSONObject().put("errMsg", "exception occurred when api run"))
        }
    }

    override fun dispatchEvent(event: String, viewId: String, params: String) {
        // Same quoting rule as emitEvent, but it calls onNotify instead of onNativeNotify, and the
        // log entry leaves params out.
        val js = "logicLayer.onNotify('$event','$viewId',$params)"
        BridgeLogger.logModuleEntry(
            BridgeLogger.Channel.EMPTY,
            "logicLayer.onNotify",
            "event=$event, viewId=$viewId, params=..."
        )
        webView.runJavaScript(js)
    }

    /**
     * notifyNative carries no callback id, so the two known events get an InvokeCallback with id
     * 0. Every other event goes to dispatchLogicEvent.
     */
    override fun onEvent(event: String, params: String) {
        BridgeLogger.logModuleEntry(
            BridgeLogger.Channel.LOGIC_TO_NATIVE,
            event,
            "params=$params"
        )

        // 已知事件 → 直接调 API
        when (event) {
            "reportPerformance", "reportLog" ->
                miniAppEngine.api.dispatch(gui, event, params, InvokeCallback(webView, 0, true))
            else -> dispatchLogicEvent(event, params, miniAppEngine)
        }
    }

    override fun runScript(code: String, callback: MacleJsCallback) {
        webView.runWithCallback(code, callback)
    }
}
