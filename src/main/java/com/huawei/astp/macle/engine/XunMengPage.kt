/*
 * One page of a mini app: it builds a WebView for pagePath, fills webLayout with it, exposes
 * ViewLayerBridge as "viewLayerNative" and routes the page's JavaScript calls to native handlers.
 * Bridge calls are posted to the main looper. Each one is wrapped in a callback type chosen by the
 * command and by whether the id is a string or an Int. dispatchCommand then resolves aliases and
 * sends the command to the view engine, the runtime, app or page managers, or the generic API
 * dispatcher. Page events go through handleViewEvent. Two listeners registered in init handle back
 * presses and back button state; they stay in ListenerRegistry until loadBlankPage removes them.
 */
package com.huawei.astp.macle.engine

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import com.huawei.astp.macle.api.InvokeCallback
import com.huawei.astp.macle.api.InvokeCallback2
import com.huawei.astp.macle.api.JsBridgeCallback
import com.huawei.astp.macle.listener.BackPressListener
import com.huawei.astp.macle.listener.FlushListener
import com.huawei.astp.macle.listener.ListenerRegistry
import com.huawei.astp.macle.log.performance.PerformanceTracker
import com.huawei.astp.macle.sdk.MacleJsCallback

/**
 * 迅盟页面实例（PageEngine 层）。
 */
class XunMengPage(pagePath: String, context: Context, viewNative: ViewEngine, isEntryPage: Boolean) :
    BasePage(pagePath, context, viewNative, isEntryPage) {

    companion object {
        const val LOG_TAG = "PageEngine"

        // 迅盟协议指令名
        const val APP_LAUNCH2 = "appLaunch"
        const val NAVIGATE_TO2 = "navigateTo"
        const val NAVIGATE_BACK2 = "navigateBack"
        const val REDIRECT_TO2 = "redirectTo"
        const val SWITCH_TAB2 = "switchTab"
        const val RE_LAUNCH2 = "reLaunch"

        /**
         * Commands in this set go to viewNative.executeCommand; showLoading and hideLoading are
         * routed alongside the navigation commands.
         */
        val NAVIGATION_COMMANDS2 = setOf(
            NAVIGATE_TO2, NAVIGATE_BACK2, REDIRECT_TO2, SWITCH_TAB2, RE_LAUNCH2,
            "showLoading", "hideLoading"
        )

        val VIDEO_PLAYER_COMMANDS2 = setOf(
            "insertVideoPlayer", "updateVideoPlayer",
            "removeVideoPlayer"
        )

        val CAMERA_COMMANDS2 = setOf("insertCamera", "updateCamera")

        val STORAGE_COMMANDS2 = setOf("setStorage", "removeStorage", "getStorageInfo",
            "getStorage", "clearStorage")

        val AUDIO_COMMANDS = setOf("playVoice", "stopVoice")

        /**
         * Applied before any set lookup. For example, "toast" becomes "xm_showToast", which is in
         * none of the sets and so reaches api.dispatch under the new name.
         */
        val COMMAND_ALIASES = mapOf(
            "toast" to "xm_showToast"
        )

        val DOCUMENT_COMMANDS2 = setOf(
            "openDocument"
        )
    }

    val backPressListener: BackPressListener
    val navigationStateListener: FlushListener

    init {
        val webView = createWebView2(pagePath)
        webLayout.addView(webView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))

        // Consumes the back press only when the WebView has history, going back one entry;
        // returning false leaves the press to the next handler or the host.
        backPressListener = object : BackPressListener {
            override fun handleBackPress(): Boolean {
                return if (currentWebView.canGoBack()) {
                    currentWebView.goBack()
                    true
                } else {
                    false
                }
            }
        }
        ListenerRegistry.addReadyListener(backPressListener)

        // On each flush, the back button is shown or hidden according to whether the WebView can
        // go back.
        navigationStateListener = object : FlushListener {
            override fun flush() {
                updateBackButton(currentWebView.canGoBack())
            }
        }
        ListenerRegistry.addFlushListener(navigationStateListener)
    }

    private fun createWebView2(pagePath: String): View {
        val webView = WebViewForMiniApp(pagePath, context = context)
        webView.addJsInterface(ViewLayerBridge(), "viewLayerNative")
        // Setting currentWebView here is needed before the listeners or any callback use it; init
        // calls this first for that reason.
        currentWebView = webView
        return currentWebView
    }

    // ==================== JS 命令下发 ====================

    /** 迅盟协议：invoke 调用（JS → Native），callbackId 为字符串。 */
    fun invokeApi(command: String, inputParams: String, callbackId: String) {
        BridgeLogger.logModuleEntry(
            BridgeLogger.Channel.XM_NATIVE_SCHEMA,
            "Api$callbackId $command",
            inputParams
        )

        // Only "request" gets InvokeCallback2, which takes an Int id. A non-numeric callbackId
        // falls back to JsBridgeCallback, as for other commands.
        val numericCallbackId = callbackId.toIntOrNull()
        // For example, "request" with callbackId "12" gets InvokeCallback2 with id 12, while
        // "request" with "abc" gets JsBridgeCallback("abc").
        val callback: MacleJsCallback = if (command == "request" && numericCallbackId != null) {
            InvokeCallback2(currentWebView, numericCallbackId, false)
        } else {
            JsBridgeCallback(currentWebView, callbackId)
        }
        dispatchCommand(command, inputParams, callback)
    }

    /** 迅盟协议：invoke 调用（JS → Native），callbackId 为整数。 */
    fun invokeApiById(command: String, inputParams: String, callbackId: Int) {
        BridgeLogger.logModuleEntry(
            BridgeLogger.Channel.VIEW_INVOKE_NATIVE,
            "Api$callbackId $command",
            inputParams
        )

        // Every id on this path is numeric, so "request" always gets InvokeCallback2. Here both
        // callbacks are built with false, whereas LogicEngine builds them with true.
        val callback: MacleJsCallback = if (command == "request") {
            InvokeCallback2(currentWebView, callbackId, false)
        } else {
            InvokeCallback(currentWebView, callbackId, false)
        }
        dispatchCommand(command, inputParams, callback)
    }

    fun dispatchCommand(command: String, inputParams: String, callback: MacleJsCallback) {
        // The sets hold no shared names, so each resolved command matches at most one branch.
        // Anything unmatched falls through to api.dispatch.
        val resolvedCommand = COMMAND_ALIASES[command] ?: command

        when {
            resolvedCommand in NAVIGATION_COMMANDS2 ->
                viewNative.executeCommand(resolvedCommand, inputParams, callback)

            resolvedCommand in VIDEO_PLAYER_COMMANDS2 ->
                viewNative.handleVideoCommand(resolvedCommand, inputParams, callback)

            resolvedCommand in CAMERA_COMMANDS2 ->
                viewNative.handleCameraCommand(resolvedCommand, inputParams, callback)

            resolvedCommand in STORAGE_COMMANDS2 ->
                viewNative.miniAppEngine.runtimeManager.handleStorageCommand(resolvedCommand, inputParams, callback)

            resolvedCommand in DOCUMENT_COMMANDS2 ->
                viewNative.miniAppEngine.appManager.handleDocumentCommand(viewNative.gui, command, inputParams, callback)

            resolvedCommand in AUDIO_COMMANDS ->
                viewNative.miniAppEngine.pageManager.handleVoiceCommand(viewNative.gui, command, inputParams, callback)

            else ->
                viewNative.miniAppEngine.api.dispatch(viewNative.gui, resolvedCommand, inputParams, callback)
        }
    }

    override fun loadBlankPage() {
        // The base cleanup runs first. Unregistering afterwards stops the global registry from
        // calling this page's listeners for the blank page.
        super.loadBlankPage()
        ListenerRegistry.removeReadyListener(backPressListener)
        ListenerRegistry.removeFlushListener(navigationStateListener)
    }

    // ==================== 迅盟协议：JS Bridge（ViewLayer → Native）====================

    /** 迅盟协议 View → Native 事件分发。 */
    fun handleViewEvent(event: String, params: String) {
        BridgeLogger.logModuleEntry(BridgeLogger.Channel.VIEW_TO_NATIVE, event, "params=$params")

        // DOM_CONTENT_LOADED triggers the app launch notification. MACLE_ERROR_LOG sends params as
        // a JavaScript error stack to PerformanceTracker, together with the app store. Other
        // events have no callback id, so they are dispatched with an empty one.
        if (event == "DOM_CONTENT_LOADED") {
            notifyAppLaunch()
        } else if (event == "MACLE_ERROR_LOG") {
            // JS 错误日志上报
            PerformanceTracker.reportJsErrorStack(
                viewNative.miniAppEngine.appStore,
                params
            )
        } else {
            // 其他事件转发给 API 分发
            viewNative.miniAppEngine.api.dispatch(
                viewNative.gui, event, params,
                JsBridgeCallback(currentWebView, "")
            )
        }
    }

    /** 迅盟协议：ViewLayer JS Bridge */
    inner class ViewLayerBridge {
        /**
         * Both bridge methods hop to the main thread because WebView calls interface methods on a
         * background thread.
         */
        val mainHandler = Handler(Looper.getMainLooper())

        @JavascriptInterface
        fun invoke(command: String, inputParams: String, callbackId: Int) {
            // This bridge always uses the Int-id path; it never calls invokeApi.
            mainHandler.post { invokeApiById(command, inputParams, callbackId) }
        }

        @JavascriptInterface
        fun notifyNative(event: String, paramsString: String) {
            mainHandler.post { handleViewEvent(event, paramsString) }
        }
    }

    override fun loadHtml(htmlUrl: String) {
        // Opening the page's HTML is routed through navigate, with appLaunch as the command name.
        navigate(htmlUrl, APP_LAUNCH2)
    }
}
