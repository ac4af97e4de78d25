/*
 * Wraps a WebView for one mini-app page and tags each instance with an id built from its page path
 * and a global counter. At construction it looks up the registered app by the hosting context's
 * class name and applies either the legacy or the default settings and clients. Both loadUrl
 * overloads first ask a URL-override check and drop URLs it rejects. The default client serves
 * macle resource URLs from local files and re-injects environment scripts and custom fonts as
 * resources load. The chrome client turns file chooser requests into an activity launch whose
 * result comes back through onFileChosen. It also answers JS prompts through the synchronous API
 * handler.
 */
package com.huawei.astp.macle.engine

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import com.huawei.astp.macle.api.sync.SyncApiHandler
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.manager.MaFileManager
import com.huawei.astp.macle.model.MiniAppType
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.secure.SafeWebClient
import com.huawei.astp.macle.ui.MaBaseActivity
import com.huawei.astp.macle.util.MainThreadUtil
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.net.URLConnection
import org.json.JSONObject

/**
 * Android 底层 WebView
 *
 */
class WebViewForMiniApp(pagePath: String, context: Context) : WebView(context), JsRunnable {
    companion object {
        const val TAG = "WebViewForMiniApp"
        /**
         * Shared by all instances and never reset, so each new view takes the next index.
         */
        var instanceCount = 0
    }

    val path: String = pagePath

    /**
     * Post-increment: the first view gets 0. A third view for "pages/a" has webViewId "pages/a:2".
     */
    private val instanceIndex: Int = instanceCount ++
    val webViewId = "${pagePath}:${instanceIndex}"

    init {
        // Runs before the file-chooser fields declared further down are initialised, because
        // Kotlin runs initialisers in declaration order.
        applyAppConfig(context)
    }

    override fun loadUrl(url: String) {
        // The WebView.webViewClient getter exists only from API 26. Older devices run the check on
        // a new SafeWebClient instead of the installed client.
        val shouldInterceptRequest = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            webViewClient.shouldOverrideUrlLoading(this, url)
        }else {
            SafeWebClient(context!!).shouldOverrideUrlLoading(this, url)
        }
        // A true result means the URL is blocked: the load is skipped and only logged.
        if(shouldInterceptRequest){
            Log.e(TAG,"url not safe")
            return
        }
        super.loadUrl(url)
    }

    override fun loadUrl(url: String, additionalHttpHeaders: MutableMap<String, String>) {
        val shouldInterceptRequest =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            webViewClient.shouldOverrideUrlLoading(this, url)
        }else {
            SafeWebClient(context!!).shouldOverrideUrlLoading(this, url)
        }
        if(shouldInterceptRequest){
            Log.e(TAG,"url not safe")
            return
        }
        super.loadUrl(url, additionalHttpHeaders)
    }

    /**
     * Set by the chrome client when a page opens a chooser, and consumed once by onFileChosen.
     */
    internal var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    private var singleFileChooserCallback: ValueCallback<Uri>? = null

    private fun configureWebView(context: Context) {
        // This client intercepts macle resource requests and injects the environment scripts; see
        // MiniAppWebViewClient.
        webViewClient = MiniAppWebViewClient()
        scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY         // 设置滚动条样式（覆盖模式）
        isVerticalScrollBarEnabled = false                   // 禁用垂直滚动条
        isHorizontalScrollBarEnabled = false                // 禁用水平滚动条
        webChromeClient = MiniAppChromeClient()

        // WebSettings 配置：控制WebView的行为和功能
        with(settings) {
            domStorageEnabled = true                      // 启用DOM存储API（LocalStorage/SessionStorage）
            useWideViewPort = true                        // 使用宽视图端口（支持响应式布局）
            allowFileAccess = true                        // 允许访问文件系统
        }
        // 关闭WebView调试功能
        setWebContentsDebuggingEnabled(false)
        settings.javaScriptEnabled = true

        // 缓存模式设置：控制WebView的缓存行为
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    /** Legacy WebView配置 */
    private fun configureLegacyWebView(context: Context) {
        webViewClient = XunMengWebViewClient(context) // 使用兼容层 ViewClient
        scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        webChromeClient = LegacyChromeClient(context) // 使用兼容层 ChromeClient

        // WebSettings配置，Legacy引擎需要更多兼容性配置
        with(settings) {
            domStorageEnabled = true
            useWideViewPort = true
            allowFileAccess = true
        }
        //Legacy引擎相关配置
        WebView.setWebContentsDebuggingEnabled(false)
        // Pages loaded from file URLs cannot read other files or other origins.
        settings.allowUniversalAccessFromFileURLs = false
        settings.allowFileAccessFromFileURLs = false
        settings.databaseEnabled = true
        // The marker is appended directly, with no separator, so page code can detect this engine
        // from the user agent.
        settings.userAgentString += "hwminiapp"
        settings.javaScriptEnabled = true

    }

    /** 添加JavaScript接口 */
    fun addJsInterface(jsStdObject: Any, interfaceName: String) {
        addJavascriptInterface(jsStdObject, interfaceName)
    }

    private fun applyAppConfig(context: Context) {
        // The registry is keyed by the hosting context's class name. A context whose class is not
        // registered finds no app.
        val activityName = context.javaClass.name
        val app = ActivityAppRegistry.getApp(activityName)
        app?.engine?.let {
            // Only the LEGACY type gets the legacy setup. A missing app, a missing engine or any
            // other type uses the default setup.
            if (it.config.type == MiniAppType.LEGACY.value) { // Legacy引擎
                configureLegacyWebView(context)
            } else {
                configureWebView(context)
            }
        } ?: run {
            configureWebView(context)
        }
    }

    fun onFileChosen(uris: Array<Uri>) {
        // Guards against a result arriving when no chooser request is pending.
        if (fileChooserCallback == null) {
            Log.e(TAG, "callback not initialize, return")
            return
        }
        fileChooserCallback!!.onReceiveValue(uris)
        // Clearing the field stops a later result from reaching a request that has already
        // finished.
        fileChooserCallback = null
    }

    fun openFileChooser(acceptTypes: Array<String>?) {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        // The wildcard type is narrowed by EXTRA_MIME_TYPES. A null acceptTypes leaves every type
        // allowed.
        i.type = "*/*"
        //设置mime类型
        i.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)
        //支持多文件选择
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

        // Passing null to the pending callback tells the WebView the chooser was cancelled, so the
        // page is not left waiting.
        if (context !is MaBaseActivity){
            Log.e(TAG,"context type not support choose file")
            fileChooserCallback?.onReceiveValue(null)
            fileChooserCallback = null
            return
        }

        // 获取父Activity对象
        val parentActivity: MaBaseActivity = context as MaBaseActivity

        //传递参数
        parentActivity.imageChoose.launch(
            Intent.createChooser(
                i,
                "Image Chooser"
            )
        )
    }

    override fun runJavaScript(code: String) {
        // evaluateJavascript parses the "javascript:" prefix as a statement label, so the code
        // after it still runs.
        val jsFun = "javascript:$code"
        // evaluateJavascript must run on the UI thread, so callers on any thread are posted there.
        MainThreadUtil.runOnMainThread {
            try {
                evaluateJavascript(jsFun, null)
            } catch (e: Exception) {
                Log.e(TAG, "runJavaScript failed, ${e.message}")
            }
        }
    }

    fun runWithCallback(code: String, callback: MacleJsCallback) {
        MainThreadUtil.runOnMainThread {
            try {
                // value is the JSON-encoded result of the script, or "null" when it returns
                // nothing, and is wrapped as {"value": value}. If evaluateJavascript throws, the
                // exception is only logged and the callback is never called.
                evaluateJavascript(code) { value ->
                    val result = JSONObject()
                    result.put("value", value)
                    callback.success(result)
                }
            } catch (e: Exception) {
                Log.e(TAG, "runWithCallback failed, ${e.message}")
            }
        }
    }

    /**
     * As an inner class it uses the outer view's context for its SafeWebClient base and for the
     * registry lookups.
     */
    private inner class MiniAppWebViewClient : SafeWebClient(context) {
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?,
        ): WebResourceResponse? {
            return handleMacleUrlRequest(request?.url.toString())
        }

        override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
            return handleMacleUrlRequest(url)
        }

        private fun handleMacleUrlRequest(url: String): WebResourceResponse? {
            // Returning null lets the WebView load the request normally.
            val isMacle = MaFileManager.PATHS.isMacleResource(url)
            if (!isMacle) {
                return null
            }
            Log.d(TAG, "intercept macle resource.")
            val activityName = this@WebViewForMiniApp.context.javaClass.name
            val app = ActivityAppRegistry.getApp(activityName)
            // A missing app or engine, or a file that does not exist locally, also falls back to
            // normal loading.
            val file: File? = app?.engine?.appManager?.getExistingFile(url)
            if (file != null) {
                // 内容类型探测需要支持 mark/reset 的流
                val fin = BufferedInputStream(FileInputStream(file))
                // The guess reads the first bytes and then resets the stream, so the response
                // still starts at byte 0. The result is null when the type is not recognised.
                val mimeType = URLConnection.guessContentTypeFromStream(fin)
                // Every intercepted file is declared as UTF-8, whatever its type.
                return WebResourceResponse(mimeType, "UTF-8", fin)
            }
            return null
        }

        /**
         * This callback fires for each resource a page loads, so the environment scripts and fonts
         * are applied again each time.
         */
        public override fun onLoadResource(view: WebView?, url: String?) {
            super.onLoadResource(view, url)

            // The window && guard keeps the assignment from being evaluated when no window object
            // exists.
            this@WebViewForMiniApp.runJavaScript(
                "window && (window.__ma_environment='miniprogram');"
            )
            this@WebViewForMiniApp.runJavaScript(
                "ma.env.USER_DATA_PATH='mafile://usr'"
            )
            this@WebViewForMiniApp.injectCustomFonts()
        }

        public override fun onReceivedError(
            view: WebView?, errorCode: Int, description: String?, failingurl: String?,
        ) {
            // 加载失败回调
            Log.e(TAG, "webViewClient onReceivedError: errorCode=$errorCode, desc=$description, failingurl=$failingurl")
        }
    }


    private inner class MiniAppChromeClient : WebChromeClient() {

        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
            fileChooserCallback = filePathCallback
            openFileChooser(fileChooserParams.acceptTypes)
            return true
        }

        public override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            // A null message goes straight to the default handling.
            if (consoleMessage == null) return super.onConsoleMessage(consoleMessage)
            // 未捕获的 JavaScript 错误单独上报
            if (consoleMessage.message().contains("Uncaught")) {
                // Only messages containing "Uncaught" reach the reporter. Every other console
                // message is logged at error level, whatever its console level.
                BridgeLogger.errorReporter.report(consoleMessage.message())
            } else {
                Log.e(TAG, "webview js error: ${consoleMessage.message()}")
            }
            return super.onConsoleMessage(consoleMessage)
        }

        override fun onJsAlert(
            view: WebView,
            url: String,
            message: String,
            result: JsResult,
        ): Boolean {
            // The dialog cannot be cancelled, so the page stays blocked until OK calls confirm.
            // Returning true tells the WebView the alert was handled here.
            val builder = AlertDialog.Builder(context)
            builder.setTitle("Alert")
            builder.setMessage(message)
            builder.setPositiveButton(
                android.R.string.ok
            ) { dialog, which -> result.confirm() }
            builder.setCancelable(false)
            builder.create().show()
            return true
        }


        override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
            val builder = AlertDialog.Builder(context)
            builder.setMessage(message)
            builder.setPositiveButton(android.R.string.ok) { dialog, which -> result.confirm() }
            // The page's confirm() receives true from OK and false from Cancel.
            builder.setNegativeButton(android.R.string.cancel) { dialog, which -> result.cancel() }
            builder.setCancelable(false)
            builder.create().show()
            return true
        }

        /*api 生效*/
        override fun onJsPrompt(view: WebView, url: String, message: String, defaultValue: String, result: JsPromptResult): Boolean {
            // The prompt channel acts as a synchronous bridge: message carries the API request and
            // the returned string becomes the value of the page's prompt() call. No dialog is
            // shown and defaultValue is not used.
            val returnValue = SyncApiHandler.invokeSync(message)
            result.confirm(returnValue)
            return true
        }
    }

    private fun injectCustomFonts() {
        val activityName = context.javaClass.name
        val app = ActivityAppRegistry.getApp(activityName)
        if (app == null) {
            Log.e(TAG, "app is null, load font global failed.")
            return;
        }
        val customFonts = app.engine?.customFonts
        // A null engine, a null font map or an empty font map injects nothing.
        if (customFonts.isNullOrEmpty()) {
            return;
        }
        val style = StringBuilder()
        for (font in customFonts!!.values) {
            style.append("@font-face{").append(font.toString()).append("}")
        }
        val javaScript = "var customStyle = document.createElement('style');" +
                "customStyle.innerHTML='" + style +
                "';document.head.appendChild(customStyle);"
        runJavaScript(javaScript)
    }

}
