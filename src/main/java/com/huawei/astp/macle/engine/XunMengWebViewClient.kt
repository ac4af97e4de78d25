/*
 * Acts as the WebView client for mini-app pages, layered on SafeWebClient. It records page and app
 * timing and operation logs, serves a custom scheme's resources from the app's disk directory, and
 * routes navigations by URL scheme. The page callbacks find the app through ActivityAppRegistry,
 * keyed by the hosting activity's class name. They stop early when the context is not a
 * MaBaseActivity or no app is registered. native URLs are bridge calls, forwarded to the top
 * XunMengPage that ViewEngine.TopPageFinder finds.
 */
package com.huawei.astp.macle.engine

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.huawei.astp.macle.listener.ListenerRegistry
import com.huawei.astp.macle.log.OperationLogger
import com.huawei.astp.macle.log.performance.PerformanceTracker
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.secure.SafeWebClient
import com.huawei.astp.macle.store.MacleAppImpl
import com.huawei.astp.macle.ui.MaBaseActivity
import com.huawei.astp.macle.util.PageUrlUtil
import com.huawei.astp.macle.util.file.FileUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.net.URISyntaxException
import java.net.URLConnection
import java.util.Locale

class XunMengWebViewClient(private val context: Context) : SafeWebClient(context) {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Flush listeners are notified on every page start, before the app lookup below can return
        // early.
        ListenerRegistry.notifyFlushListeners()

        var app = when (context) {
            is MaBaseActivity -> {
                ActivityAppRegistry.getApp(context::class.java.name) ?: return
            }
            else -> return
        }
        if(url == null) {
            return
        }
        // Unlike reportPageLoad, the start record uses the full URL, query string included.
        val relativePageName = PageUrlUtil.relativeToAppPath(url, app)
        PerformanceTracker.recordPageStart(app.appId, app.appVersion, relativePageName)
    }


    /**
     * 页面加载完成
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        var app = when (context) {
            is MaBaseActivity -> {
                ActivityAppRegistry.getApp(context::class.java.name) ?: return
            }
            else -> return
        }
        if(url == null)
            return
        reportPageLoad(url, app, view)
    }

    private fun reportPageLoad(url: String, app: MacleAppImpl, view: WebView?) {

        // reduce to appPath
        val index = url.indexOf("?") // apppath can include query
        // Cuts the query off the page name: for "pages/a?x=1" the index is 7 and appPath is
        // "pages/a"; with no '?' indexOf gives -1 and the whole URL is kept.
        val appPath = if (index in 0 until url.length) url.substring(0, index) else url
        val relativePageName = PageUrlUtil.relativeToAppPath(appPath, app)

        if (view == null) {
            return
        }

        // With no back history the finish counts as the app ending, recorded only once progress
        // reaches 100. Otherwise the page end is recorded whatever the progress.
        if (!view.canGoBack()) { // 去到边界即app退出
            if (view.progress == 100) {
                PerformanceTracker.recordAppEnd(app.appId)
            }
        } else if (url != null){
            PerformanceTracker.recordPageEnd(app.appId, relativePageName)
        }

        // The ON_PAGE_FINISH operation log is sent only for fully loaded pages, separately from
        // the timing branch above.
        if (view.progress == 100) {
            OperationLogger.reportOperationWithEnterPage(context, "ON_PAGE_FINISH", app, relativePageName)
        }
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        Log.e(TAG, "webViewClient onReceivedError: errorCode=$errorCode, desc=$description, failingurl=$failingUrl")
    }

    // shinemosdk schema可以直接请求webview沙箱内的资源而不是网络请求
    // <image src="shinemosdk://miniprogram/imgs/back_home_icon.png" />
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // With a null request, request?.url.toString() gives the string "null", which has no
        // scheme, so the call falls through to super.
        val url = Uri.parse(request?.url.toString())
        val schema = url.scheme
        val path = url.path
        val host = url.host
        Log.d(TAG, "shouldInterceptRequest $url, schema: $schema, host:$host, path:$path")

        if (schema == "shinemosdk") {
            // The host and path are joined under diskPath/app. Host "miniprogram" with path
            // "/imgs/a.png" maps to diskPath/app/miniprogram/imgs/a.png.
            val app = ActivityAppRegistry.getApp(context.javaClass.name)
            // 将网络url路径转换为匹配沙箱内文件路径
            val filePath = "${app?.diskPath.toString()}/app/$host$path"
            // Returning null for a rejected path or a missing file leaves the request to the
            // WebView's normal loading.
            if (!FileUtils.isSafePath(filePath)) {
                Log.e(TAG, "filePath is not safe")
                return null
            }
            val file = File(filePath)
            if (!file.exists()) {
                Log.e(TAG, "filePath: $filePath is not exsit")
                return null
            }
            // The stream is buffered because guessContentTypeFromStream needs mark/reset to peek
            // at the leading bytes and leave them for the WebView. It may return null when the
            // content is not recognized.
            val inputStream = BufferedInputStream(FileInputStream(file))
            // 获取文件流类型，传到WebResourceResponse中
            val mimeType = URLConnection.guessContentTypeFromStream(inputStream)
            return WebResourceResponse(mimeType, "UTF-8", inputStream)
        }

        return super.shouldInterceptRequest(view, request)
    }

    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // The base client gets the first say; if it handles the URL, no scheme routing below runs.
        if (super.shouldOverrideUrlLoading(view, request)) {
            return true
        }

        val latestUrl = request.url
        val scheme = latestUrl.scheme
        Log.d(TAG, "should handle url: $latestUrl")

        // intent, tel and other schemes are consumed here. http, https and file return false so
        // the WebView loads them itself. native returns handleNativeUrl's result, which is true on
        // each of its paths.
        when (scheme) {
            "intent" -> {
                handleIntentUrl(latestUrl)
                return true
            }
            "native" -> {
                return handleNativeUrl(latestUrl)
            }
            "tel" -> {
                dialPhone(latestUrl, request)
                return true
            }
            "http", "https", "file" -> return false
            else -> {
                // Any scheme not listed above, such as mailto, is offered to an external app.
                openExternalUrl(latestUrl, view, request)
                return true
            }
        }
    }

    /**
     * The URL is parsed with URI_INTENT_SCHEME, BROWSABLE is added, and the selector and component
     * are cleared, so only browsable implicit activities can match. Resolve and parse failures are
     * only logged.
     */
    private fun handleIntentUrl(latestUrl: Uri): Boolean {
        try {
            val intent = Intent.parseUri(latestUrl.toString(), Intent.URI_INTENT_SCHEME)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.setSelector(null)
            intent.component = null
            Log.e(TAG, "intent: $intent")
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "no activity found for intent url")
        } catch (e: URISyntaxException) {
            Log.e(TAG, "invalid intent url")
        }
        return false
    }

    private fun handleNativeUrl(latestUrl: Uri): Boolean {
        val funName = latestUrl.host
        if (funName.isNullOrEmpty()) {
            return true
        }

        val params: String
        val callbackId: String
        try {
            callbackId = latestUrl.getQueryParameter(CALLBACK) ?: funName
            params = latestUrl.getQueryParameter(API_DATA) ?: "{}"
        } catch (e: UnsupportedOperationException) {
            Log.e(TAG, "UnsupportedOperationException")
            return true
        }

        Log.d(TAG, "URI: $latestUrl, funName: $funName, callback: $callbackId, params: $params")

        // Matching is on the lowercased name, so "SdkLoaded" hits SDK_LOADED. Listed names are
        // only logged, and any other name goes to invokeApi with its original casing.
        when (funName.lowercase(Locale.getDefault())) {
            SDK_LOADED, CONTENT_LOADED, LOCATE, MENU, DOTLOG, PERFORMANCE -> Log.d(TAG,
                "do nothing temporary")
            else -> invokeApi(funName, params, callbackId)
        }
        return true
    }

    // native://local?callback=imei1&data={}
    // native://locate?callback=navigate&data={}
    private fun invokeApi(api: String, data: String, callback: String) {
        // The call reaches only a top page that is a XunMengPage. A failed cast or any thrown
        // exception is logged at debug level and dropped.
        try {
            val topPageFinder = ViewEngine.TopPageFinder
            val topPage = topPageFinder.findTopPage(context as MaBaseActivity)
            if (topPage is XunMengPage) {
                topPage.invokeApi(api, data, callback)
            }
        } catch (e: Exception) {
            Log.d(TAG, "api invoke failed: " + e.localizedMessage + "\n " + e.message)
        }
    }

    // 打开外部app或者浏览器
    private fun openExternalUrl(latestUrl: Uri, view: WebView, request: WebResourceRequest) {
        // When no app handles ACTION_VIEW, the same URL is loaded in this WebView instead.
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = latestUrl
            context.startActivity(intent)
        } catch (actNotFound: ActivityNotFoundException) {
            view.loadUrl(request.url.toString())
        }
    }

    // 拨打电话
    private fun dialPhone(latestUrl: Uri, request: WebResourceRequest): Boolean {
        // Dialing needs an Activity context; otherwise nothing starts.
        if (context !is Activity) {
            Log.d(TAG, "context is not a activity")
            return false
        }
        val phoneNumber : String = if (TextUtils.isEmpty(latestUrl.host)) {
            // tel:10101010
            val fastLinkStr = request.url.toString()
            val colonIndex = fastLinkStr.indexOf(":")
            if (colonIndex > 0 && colonIndex < fastLinkStr.lastIndex) fastLinkStr.substring(colonIndex + 1) else ""
        } else {
            // tel://10101010
            latestUrl.host!!
        }

        // ACTION_DIAL only opens the dialer with the number filled in. A missing dialer is logged
        // and still counts as handled.
        return if (!TextUtils.isEmpty(phoneNumber)) {
            val dialPhoneUri: Uri = Uri.parse("tel:$phoneNumber")
            val intent = Intent(Intent.ACTION_DIAL, dialPhoneUri)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.e(TAG, "no dialer found")
            }
            true
        } else {
            false
        }
    }

    /**
     * CALLBACK and API_DATA are the native URL's query keys. The remaining names are lowercase to
     * match handleNativeUrl's lowercased lookup.
     */
    companion object {
        const val TAG = "XunMengWebClient"
        private const val CALLBACK = "callback"
        private const val API_DATA = "data"
        private const val SDK_LOADED = "sdkloaded"
        private const val CONTENT_LOADED = "contentloaded"
        private const val LOCATE = "locate"
        private const val MENU = "menu"
        private const val DOTLOG = "dotlog"
        private const val PERFORMANCE = "performance"
    }
}
