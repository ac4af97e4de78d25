/*
 * Hosts one mini-program page as a LinearLayout: it inflates a layout that wraps a FrameLayout of
 * WebViews in a pull-to-refresh view and adds native single-line and multi-line inputs, and it
 * treats the most recently created WebView as the current one. Page script reaches native code
 * through a JsBridge object registered on each WebView. Its three entry points switch to the main
 * thread and then call invokeApi (API calls with a callback id), sendEventToLogic (events for the
 * logic layer) or dispatchViewEvent (launch, input and route events). navigate stores htmlUrl and
 * the open type, and loadPageUrl then resolves the local page file and loads it. notifyAppLaunch
 * later reads the same htmlUrl to build the ON_APP_ROUTE event, so navigate must run before the
 * page reports DOM_CONTENT_LOADED.
 */
package com.huawei.astp.macle.engine

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.google.gson.Gson
import com.huawei.astp.macle.R
import com.huawei.astp.macle.api.InvokeCallback
import com.huawei.astp.macle.engine.BridgeLogger.BridgeDirection
import com.huawei.astp.macle.log.OperationLogger
import com.huawei.astp.macle.log.performance.PerformanceTracker
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.model.TabBarConfig
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.ui.MaBaseActivity
import com.huawei.astp.macle.ui.input.MaInput
import com.huawei.astp.macle.ui.input.MaTextArea
import com.huawei.astp.macle.ui.refreshcomponent.MacleOnChildScrollUpCallback
import com.huawei.astp.macle.ui.refreshcomponent.MacleOnRefreshListener
import com.huawei.astp.macle.ui.refreshcomponent.SwipeRefreshLayout
import com.huawei.astp.macle.util.ColorUtil
import com.huawei.astp.macle.util.PageUrlUtil
import com.huawei.astp.macle.util.SystemUtil
import com.huawei.astp.macle.util.UrlHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * 小程序页面基类
 * 
 * 功能：管理小程序页面的生命周期和交互
 * 包括：WebView管理、页面导航、下拉刷新、输入组件、JS桥接等
 * 
 * 主要组件：
 * - WebViewForMiniApp：显示和运行页面HTML
 * - SwipeRefreshLayout：下拉刷新功能
 * - MaInput/MaTextArea：原生输入组件
 * - JsBridge：JavaScript与原生的通信桥梁
 */
abstract class BasePage(
    pagePath: String, 
    context: Context, 
    val viewNative: ViewEngine, 
    /** 是否为小程序入口页面 */
    private val isEntryPage: Boolean
) : LinearLayout(context) {

    /** 布局中的WebView容器 */
    internal val webLayout: FrameLayout
    
    /** 当前WebView实例，用于显示页面内容 */
    internal var currentWebView: WebViewForMiniApp = WebViewForMiniApp("empty", context)
    /**
     * Until createWebView runs, this returns the detached placeholder WebView built with the path
     * "empty", so calls made this early never reach a page in webLayout.
     */
    fun getCurrentWebView() = currentWebView

    /** 下拉刷新布局 */
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    
    /** 刷新监听器 */
    private lateinit var refreshListener: MacleOnRefreshListener

    /** 页面路径 */
    private var pagePathValue: String = pagePath

    /** 页面路径（读写同一字段） */
    @get:JvmName("pagePath")
    var pagePath: String
        get() = pagePathValue
        set(path) {
            // The property and pagePathValue are one value. updateNavigationBar and
            // updateBackButton read pagePathValue directly, so a new path set here shows up in the
            // next call to either.
            pagePathValue = path
        }
    
    fun getPagePath() = pagePath

    /** 页面打开类型（如：navigateTo、redirectTo等） */
    var pageOpenType: String? = null

    /** 页面HTML文件的URL */
    var htmlUrl: String?  = null

    /** WebView的唯一ID */
    val webViewId: String
        get() = currentWebView.webViewId

    /** 输入框组件 */
    private lateinit var inputView: MaInput

    /** 多行输入框组件 */
    private lateinit var textAreaView: MaTextArea

    /**
     * The layout must be inflated before any findViewById call below, because webLayout, the
     * refresh view and both input views come from it.
     */
    init {
        // 初始化页面布局
        inflate(context, R.layout.page, this)
        webLayout = findViewById(R.id.layout_web)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh)
        
        // 检查页面是否支持下拉刷新
        val pageFullPath = PagePathUtils.appendHtmlSuffix(pagePath)
        // Pull-down refresh is turned on per page by the engine config, looked up with the
        // suffixed page path. Pages without that setting keep the refresh view disabled, so the
        // swipe gesture does nothing.
        val refreshEnablePathList = viewNative.miniAppEngine.isPullDownRefreshEnabled(pageFullPath)
        swipeRefreshLayout.isEnabled = refreshEnablePathList
        
        // 设置下拉刷新监听器
        refreshListener = object : MacleOnRefreshListener {
            override fun onRefresh() {
                // The Handler is bound to the calling thread's looper. If that thread has no
                // looper, the method returns before the spinner or the refresh callback are
                // touched.
                val handler = Handler(Looper.myLooper() ?: return)
                swipeRefreshLayout.isRefreshing = true
                viewNative.onPullDownRefresh()
                // Whatever the page does after onPullDownRefresh, the spinner is forced off 5000
                // ms after a swipe; stopRefresh can clear it sooner.
                handler.postDelayed({
                    swipeRefreshLayout.isRefreshing = false
                }, 5000)
            }
        }
        swipeRefreshLayout.setOnRefreshListener(refreshListener)

        // 设置滚动检测
        swipeRefreshLayout.setOnChildScrollUpCallback(object : MacleOnChildScrollUpCallback {
            override fun canChildScrollUp(parent: SwipeRefreshLayout, child: View?): Boolean {
                // Only the last child of webLayout is checked, which is the WebView added most
                // recently by addPage. Swiping down starts a refresh only while that view is
                // scrolled to the top (scrollY of 0).
                return if (webLayout.childCount < 1) {
                    false
                } else {
                    webLayout.getChildAt(webLayout.childCount - 1).scrollY > 0
                }
            }
        })

        // 初始化输入组件
        inputView = MaInput(this, findViewById(R.id.inputEditText))
        // Each input helper is given this page and its own EditText from the layout; showInput
        // chooses between them by componentType.
        textAreaView = MaTextArea(this, findViewById(R.id.inputEditTextArea))
    }

    /**
     * 创建WebView
     * 配置WebView并添加JavaScript接口
     */
    fun createWebView(pagePath: String): View {
        // The bridge is exposed to page script as the global "viewLayerNative". Each WebView gets
        // its own JsBridge, and each bridge calls back into this page.
        val webView = WebViewForMiniApp(pagePath, context)
        webView.addJsInterface(JsBridge(), "viewLayerNative")
        // The new view becomes current, so later API callbacks, loads and focus changes target it.
        // Views created earlier stay in webLayout when added through addPage.
        currentWebView = webView
        return webView
    }

    /**
     * 获取URL中的查询字符串
     */
    fun getQueryString(htmlUrl: String): String {
        var queryParams = ""
        val queryIndex: Int = htmlUrl.indexOf('?')
        if (queryIndex != -1) {
            // The returned text keeps the leading '?': "page.html?a=1&b=2" gives "?a=1&b=2", and a
            // URL without '?' gives "".
            queryParams = htmlUrl.substring(queryIndex)
        }
        return queryParams
    }

    /**
     * 处理输入框行数变化事件
     */
    fun onLineChange(paramsStr: String) {
        Log.d(TAG, "line change event handle")
        textAreaView.handleLineChanged(paramsStr)
    }

    /**
     * 通知输入框数据变化
     */
    fun notifyInputDataChanged(paramsStr: String) {
        inputView.dataChanged(paramsStr)
    }

    /**
     * 检查是否包含指定页面
     */
    fun hasPage(path: String): Boolean {
        val pages = viewNative.miniAppEngine.config.pages
        // The path is first checked as given, then in the suffixed form from
        // PagePathUtils.appendHtmlSuffix. The result is true only if one of the two forms is in
        // config.pages.
        val targetPath = if (pages.contains(path)) {
            path
        } else {
            PagePathUtils.appendHtmlSuffix(path)
        }
        return pages.contains(targetPath)
    }

    /**
     * 添加新页面
     */
    fun addPage(pagePath: String) {
        // The new WebView fills the FrameLayout and stacks on top of earlier children, which is
        // why the scroll check and notifyViews see every page view added here.
        webLayout.addView(createWebView(pagePath), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * 检查是否为入口页面
     */
    fun isEntryPage(): Boolean {
        return isEntryPage
    }

    /**
     * 加载空白页面
     */
    open fun loadBlankPage() {
        currentWebView.loadUrl("about:blank")
    }

    /**
     * 页面导航
     * 
     * @param url 目标页面URL
     * @param openType 打开类型（navigateTo、redirectTo等）
     */
    fun navigate(url: String, openType: String) {
        // An empty URL is ignored and leaves htmlUrl and pageOpenType as they were.
        if (TextUtils.isEmpty(url)){
            return
        }
        htmlUrl = url
        pageOpenType = openType
        // The load runs on a later pass of the UI message loop, and the lambda reads both fields
        // when it runs. If navigate is called twice before then, both posted loads use the second
        // URL and open type.
        post { loadPageUrl(htmlUrl!!, pageOpenType!!) }
    }

    /**
     * 加载页面HTML
     * 抽象方法，由子类实现具体加载逻辑
     */
    abstract fun loadHtml(htmlUrl: String)

    /**
     * 分发View层事件
     */
    fun dispatchViewEvent(event: String, paramsString: String) {
        BridgeLogger.log(BridgeDirection.VIEW_TO_NATIVE, event, "params=$paramsString")
        // Events not listed here are logged and then dropped. Inputs reach dispatchInputCommand
        // with a null callback, so any callback handling there is skipped on this path.
        when (event) {
            "DOM_CONTENT_LOADED" -> {
                // The page has reported that its DOM is ready, so the logic layer now gets the
                // launch route event.
                notifyAppLaunch()
            }
            in INPUT_COMMANDS -> {
                dispatchInputCommand(event, paramsString, null)
            }
            in ROUTE_EVENTS -> {
                notifySubscribers(event, paramsString)
            }
        }
    }

    /**
     * 启动下拉刷新
     */
    fun startPullRefresh() {
        // Unlike the swipe listener, this path sets no 5000 ms timeout, so the spinner stays on
        // until stopRefresh is called.
        if (swipeRefreshLayout.isEnabled) {
            swipeRefreshLayout.isRefreshing = true
            viewNative.onPullDownRefresh()
        }
    }

    /**
     * 停止下拉刷新
     */
    fun stopRefresh() {
        swipeRefreshLayout.isRefreshing = false
    }
    
    /**
     * 通知应用启动
     */
    fun notifyAppLaunch() {
        val eventPerform = JSONObject()
        eventPerform.put("openType", "appLaunch")
        val queryMap = JSONObject()
        // htmlUrl must have been set by navigate before this runs; a null value throws here.
        val htmlUrlTemp = htmlUrl!!
        val hasQueryString = htmlUrlTemp.contains('?')
        if (hasQueryString) {
            // Pairs are split on '&' and '=' with no URL decoding. "pages/a?x=1&flag" gives
            // {"x":"1","flag":"flag"}, because substringAfter returns the whole string when '=' is
            // missing. A repeated key keeps its last value, since put replaces it.
            val queryParams = htmlUrlTemp.substringAfter('?').split('&')
            for (param in queryParams) {
                val key = param.substringBefore('=')
                val value = param.substringAfter('=')
                queryMap.put(key, value)
            }
        }
        eventPerform.put("query", queryMap)
        // The path sent to the logic layer has the query removed: "pages/a?x=1" becomes "pages/a".
        eventPerform.put("path", htmlUrlTemp.substringBefore('?'))
        val pageStackArray = JSONArray()
        // The view engine fills the array with the current page stack, and the array goes out in
        // the same event as this page's launch route.
        viewNative.buildPageStack(pageStackArray)
        eventPerform.put("pageStack", pageStackArray)
        viewNative.emitEvent("ON_APP_ROUTE", currentWebView.webViewId, eventPerform.toString())
    }

    /**
     * 加载页面URL
     * 
     * XunMengPage 会在URL后追加 locale 参数以及宿主页面参数，
     * 其他页面直接加载拼接后的URL
     * 
     * @param url 页面URL
     * @param openType 打开类型
     */
    fun loadPageUrl(url: String, openType: String) {
        // 从URL中提取页面路径
        val uri = Uri.parse(url)
        // The parsed URI must have a path; a URL that gives a null path throws here.
        val path = uri.path!!
        var finalUrl: String
        
        val pageFullPath = viewNative.miniAppEngine.getPageFile(path)
        
        // 获取语言设置
        val language = if (TextUtils.isEmpty(SdkInstanceHolder.currentInstance.eventHandler.appLanguage)) {
            val locale = Locale.getDefault()
            locale.language + "-" + locale.country
        } else {
            SdkInstanceHolder.currentInstance.eventHandler.appLanguage
        }
        
        if (this is XunMengPage) {
            // The local page file becomes a file URL, and UrlHelper.withQueryAndFragment then
            // carries the original URL's query and fragment over to it.
            val urlString = pageFullPath.toURI().toURL().toString()
            finalUrl = UrlHelper.withQueryAndFragment(url, urlString)
            
            // Because the locale parameter is always added, the URL has a '?' by the time the host
            // page parameters are added, so '&' is the right joiner for them.
            if (finalUrl.contains("?")) {
                finalUrl += "&locale=$language"
            } else {
                finalUrl += "?locale=$language"
            }
            
            // 追加宿主页面参数
            val pageParams = (viewNative.gui.hostActivity as MaBaseActivity).pageParams
            if (!TextUtils.isEmpty(pageParams)) {
                finalUrl += "&$pageParams"
            }
        } else {
            val urlString = pageFullPath.toURI().toURL().toString()
            finalUrl = UrlHelper.withQueryAndFragment(url, urlString)
        }
        Log.d(TAG,"finalUrl = $finalUrl")
        currentWebView.loadUrl(finalUrl)
    }

    /**
     * 更新原生导航栏
     */
    fun updateNavigationBar() {
        val fullPagePath = PagePathUtils.appendHtmlSuffix(pagePathValue)
        // The window settings come from the suffixed page path, while the activity receives the
        // plain path along with whether config.pages lists it.
        val appWindow = viewNative.miniAppEngine.getPageWindow(fullPagePath)
        val activity = context as? MaBaseActivity
        // If the context is not a MaBaseActivity, the safe cast yields null and the navigation bar
        // is left unchanged.
        activity?.navigationBarSettings(appWindow, isEntryPage, hasPage(pagePathValue), pagePathValue)
    }

    /**
     * 通知事件订阅者
     */
    fun notifySubscribers(event: String, params: String) {
        var paramsJson = JSONObject()
        // An empty TabBarConfig takes the place of a missing tab bar, so the route reply always
        // has a tabBar object.
        val tabBar = viewNative.miniAppEngine.config.tabBar ?: TabBarConfig("",  listOf())
        // Only the getCurrentRoute route event fills in parameters. Any other event is passed to
        // the script with an empty object.
        if (event == "${CUSTOM_EVENT_PREFIX}_getCurrentRoute") {
            paramsJson.put("route", currentWebView.path)
                    .put("tabBar", JSONObject(Gson().toJson(tabBar)))
        }
        // For the route event, the call looks like
        // viewLayer.subscribeHandler('ma_custom_event_getCurrentRoute',
        // {"route":...,"tabBar":{...}}), and it runs in the current WebView.
        val function = "viewLayer.subscribeHandler('$event', $paramsJson)"
        currentWebView.runJavaScript(function)
    }

    /**
     * 处理HTML WebView组件
     * 
     * 在当前WebView中加载参数中的 src 地址：
     * 1. 解析JavaScript传入的参数，获取目标URL，为空时回调失败
     * 2. 解析 header 参数构造请求头
     * 3. 在主线程使用WebView加载目标页面
     */
    fun handleHtmlWebView(command: String, paramsStrFromJs: String, callback: InvokeCallback) {
        // Input that is not valid JSON throws JSONException here. Called from invokeApi, that
        // exception is caught and reported as a failed callback.
        val widgetParams = JSONObject(paramsStrFromJs)

        // 获取目标URL
        val srcFromJs = widgetParams.optString("src", "")
        if (srcFromJs.isEmpty() || !"https".equals(Uri.parse(srcFromJs).scheme, ignoreCase = true)) {
            Log.e(TAG, "webview component only support https url")
            callback.fail()
            return
        }

        // 处理请求头
        val headerStr = widgetParams.optString("header")
        val headerMap = LinkedHashMap<String, String>()
        if (!TextUtils.isEmpty(headerStr)) {
            // 解析请求头的json字符串并存入map
            val headerJson: JSONObject = try {
                JSONObject(headerStr)
            } catch (e: JSONException) {
                // A header string that is not valid JSON is treated as no headers instead of
                // failing the call.
                JSONObject()
            }
            val headerIterator = headerJson.keys()
            while (headerIterator.hasNext()) {
                val headerKey = headerIterator.next()
                val headerValue = headerJson.optString(headerKey)
                // Headers with empty values are dropped. LinkedHashMap keeps the order in which
                // the keys were read.
                if (!TextUtils.isEmpty(headerValue)) {
                    headerMap[headerKey] = headerValue
                }
            }
        }

        // 在主线程加载URL
        post {
            currentWebView.loadUrl(srcFromJs, headerMap)
        }
        // Success is reported right away, before the posted load runs. It means the request was
        // accepted, not that the page has loaded.
        callback.success(JSONObject())
    }

    /**
     * 分发输入命令
     */
    fun dispatchInputCommand(command: String, paramsStrFromJs: String, callback: InvokeCallback?) {
        // Unknown commands are ignored. Only SHOW_INPUT uses the callback; the other two commands
        // just pass the parameters to the input helpers.
        when (command) {
            "SHOW_INPUT" -> {
                showInput(paramsStrFromJs, callback)
            }
            "SPECIAL_PAGE_DATA_CHANGE" -> {
                notifyInputDataChanged(paramsStrFromJs)
            }
            "LINE_CHANGE" -> {
                onLineChange(paramsStrFromJs)
            }
        }
    }

    /**
     * 设置焦点状态
     * 
     * 用于控制页面是否可以接收焦点
     */
    fun setFocusableState(focused: Boolean) {
        // Only the current WebView changes. Older WebViews in webLayout keep their focus settings.
        currentWebView.isFocusable = focused
        currentWebView.isFocusableInTouchMode = focused
    }

    /**
     * 通知视图
     */
    fun notifyViews(event: String, viewIds: JSONArray, params: String) {
        // The ids are copied once so that each child is compared against a plain list instead of
        // indexing the JSONArray again.
        val webViewIds = mutableListOf<String>()
        for (index in 0 until viewIds.length()) {
            val viewId = viewIds.getString(index)
            webViewIds.add(viewId)
        }
        for (childIndex in 0 until webLayout.childCount) {
            // Every child of webLayout must be a WebViewForMiniApp, or this cast throws.
            val childView = webLayout.getChildAt(childIndex) as WebViewForMiniApp
            for (webViewId in webViewIds) {
                if (webViewId == childView.webViewId) {
                    // Each matching WebView gets the full id array and params as script literals.
                    // The break stops the inner loop, so a child runs the script at most once even
                    // if its id is listed twice.
                    val function = "viewLayer.onNotify('$event', $viewIds, $params)"
                    BridgeLogger.log(BridgeDirection.EMPTY, "viewLayer.onNotify", "event=$event, viewIds=..., params=...)")
                    childView.runJavaScript(function)
                    break
                }
            }
        }
    }

    /**
     * 调用API
     * 
     * 路由API调用到相应的处理方法：
     * - 导航类：navigateTo、navigateBack、redirectTo等
     * - 地图类：insertMap、updateMap、removeMap
     * - 视频类：insertVideoPlayer、updateVideoPlayer、removeVideoPlayer
     * - 相机类：insertCamera、updateCamera
     * - WebView类：insertHTMLWebView
     * - 存储类：getStorage、setStorage、removeStorage、clearStorage
     * 
     * @param command API命令名称
     * @param paramsStrFromJs JSON格式的参数字符串
     * @param callbackId JS回调ID
     */
    fun invokeApi(command: String, paramsStrFromJs: String, callbackId: Int) {
        BridgeLogger.log(BridgeDirection.VIEW_INVOKE_NATIVE, "Api$callbackId $command", paramsStrFromJs)
        // The callback is bound to whichever WebView is current at the moment of the call, so the
        // result goes back to that view even if another is created later.
        val callback = InvokeCallback(currentWebView, callbackId, false)

        try {
            // The command sets have no shared names, so the order of the checks does not change
            // which handler runs. Any name not listed falls through to the engine's general
            // api.dispatch.
            if (NAVIGATION_COMMANDS.contains(command)) {
                // 导航相关命令
                viewNative.executeCommand(command, paramsStrFromJs, callback)
            } else if (MAP_COMMANDS.contains(command)) {
                // 地图相关命令
                viewNative.handleMapCommand(command, paramsStrFromJs, callback)
            } else if (VIDEO_PLAYER_COMMANDS.contains(command)) {
                // 视频播放器相关命令
                viewNative.handleVideoCommand(command, paramsStrFromJs, callback)
            } else if (CAMERA_COMMANDS.contains(command)) {
                // 相机相关命令
                viewNative.handleCameraCommand(command, paramsStrFromJs, callback)
            } else if (HTML_WEB_VIEW_COMMANDS.contains(command)) {
                // WebView相关命令
                handleHtmlWebView(command, paramsStrFromJs, callback)
            } else if (COVER_VIEW_COMMANDS.contains(command)) {
                // CoverView相关命令
                viewNative.handleCoverView(command, paramsStrFromJs, callback)
            } else if (COVER_IMAGE_COMMANDS.contains(command)) {
                // CoverImage相关命令
                viewNative.handleCoverImage(command, paramsStrFromJs, callback)
            } else if (DOCUMENT_COMMANDS.contains(command)) {
                // 文档相关命令
                viewNative.miniAppEngine.appManager.handleDocumentCommand(viewNative.gui, command, paramsStrFromJs, callback)
            } else if (STORAGE_COMMANDS.contains(command)) {
                // 存储相关命令
                viewNative.miniAppEngine.runtimeManager.handleStorageCommand(command, paramsStrFromJs, callback)
            } else if (RECORD_COMMANDS.contains(command)) {
                viewNative.sendCommand(command, paramsStrFromJs, callback)
            } else if (VOICE_COMMANDS.contains(command)) {
                viewNative.miniAppEngine.pageManager.handleVoiceCommand(viewNative.gui, command, paramsStrFromJs, callback)
            } else{
                viewNative.miniAppEngine.api.dispatch(viewNative.gui, command, paramsStrFromJs, callback)
            }
        } catch (e: Exception){
            // Any exception from a handler is turned into a failed callback with a fixed errMsg,
            // so the page script always gets a reply instead of an uncaught error.
            val errorInfo = JSONObject().put("errMsg", "exception occurred when api run on basePage")
            callback.fail(errorInfo)
        }

    }

    /**
     * 发送事件到Logic层
     * 
     * 特殊处理：
     * - 在isDebuggable条件成立时忽略swipChange页面事件
     * - 页面DOM_READY时的性能追踪和日志上报
     */
    fun sendEventToLogic(event: String, viewId: String, paramsString: String) {
        // 忽略swipChange页面事件
        if (SystemUtil.isDebuggable(context) && event == "PAGE_EVENT" && 
            JSONObject(paramsString).getString("eventName") == "swipChange") {
            // This check runs first and only in debuggable builds. When event is PAGE_EVENT,
            // paramsString must be JSON with an eventName, because getString throws otherwise.
            return
        }
        
        // 页面加载完成时的特殊处理
        if (event == "PAGE_EVENT" && JSONObject(paramsString).getString("eventName") == "DOM_READY") {
            // The app is found by the host activity's class name. If none is registered, the
            // method returns and the DOM_READY event is not passed on to the logic layer.
            val app = ActivityAppRegistry.getApp(viewNative.gui.hostActivity::class.java.name)
            if (app == null) {
                Log.e("NativeApiContext", "getAppId get app error")
                return
            }
            val pageUrl = htmlUrl
            if (pageUrl != null) {
                // The finish report uses the page URL made relative to the app's path, and it is
                // skipped when navigate has never set htmlUrl.
                OperationLogger.reportOperationWithEnterPage(context, "ON_PAGE_FINISH", app, PageUrlUtil.relativeToAppPath(pageUrl, app))
            }
            // 记录应用结束时间（性能追踪）
            PerformanceTracker.recordAppEnd(app.appId)
        }
        BridgeLogger.log(BridgeDirection.VIEW_TO_LOGIC, event, "event=$event viewId=$viewId params=$paramsString")

        // Every event that gets past the two checks above is logged and then passed to the view
        // engine with its original view id.
        viewNative.dispatchEvent(event, viewId, paramsString)
    }

    /**
     * JavaScript桥接类
     * 
     * 作用：让JavaScript代码（H5前端）能够调用原生Android代码
     * 
     * 三个核心方法：
     * 1. notifyLogicLayer：前端调用此方法通知逻辑层事件
     * 2. notifyNative：前端调用此方法通知原生层事件  
     * 3. invoke：前端调用此方法调用小程序API（异步处理）
     * 
     * 通信流程：
     * JavaScript → JsBridge → 主线程Handler → invokeApi/sendEventToLogic/dispatchViewEvent
     */
    inner class JsBridge {
        
        /**
         * 主线程处理器，将JS线程的调用切换到主线程执行
         */
        private val handler  = Handler(Looper.getMainLooper())

        /**
         * JavaScript调用API的接口
         * 
         * @param command API命令名称 如：navigateTo、insertMap等
         * @param paramsStrFromJs JSON格式的参数字符串
         * @param callbackId 回调ID（异步调用成功/失败后回调JS）
         */
        @JavascriptInterface
        fun invoke(command: String, paramsStrFromJs: String, callbackId: Int) {
            // WebView calls interface methods on its own bridge thread. Posting to the main looper
            // moves page work onto the UI thread, where posts from that bridge thread run in the
            // order they were made.
            handler.post {
                invokeApi(command, paramsStrFromJs, callbackId)
            }
        }
        @JavascriptInterface
        fun notifyLogicLayer(event: String, viewId: String, paramsString: String) {
            handler.post {
                // The view id passed in from script is forwarded as it is; the logic layer event
                // is not tied to this bridge's WebView.
                sendEventToLogic(event, viewId, paramsString)
            }
        }
        /**
         * JavaScript通知原生事件的接口
         * 
         * 应用：
         * - 页面DOM加载完成通知
         * - 输入框相关事件
         * - 路由查询事件
         * 
         * @param event 事件类型
         * @param paramsString JSON格式的事件参数
         */
        @JavascriptInterface
        fun notifyNative(event: String, paramsString: String) {
            handler.post {
                // Like the other entry points, this returns before any work is done, so the script
                // gets no return value and no error.
                dispatchViewEvent(event, paramsString)
            }
        }
    }

    /**
     * 显示输入框
     * 根据参数选择单行输入框或多行输入框
     */
    fun showInput(paramsStrFromJs: String, callback: InvokeCallback?) {
        // Only the exact componentType "textarea" selects the multi-line input. A missing or any
        // other value selects the single-line input.
        Log.d(TAG, "show input event handle")
        try {
            val inputParams =  JSONObject(paramsStrFromJs)
            val componentType = inputParams.optString("componentType")
            val textAreaType = TextUtils.equals(componentType, "textarea")
            if (textAreaType) {
                textAreaView.showInput(paramsStrFromJs)
            } else {
                inputView.showInput(paramsStrFromJs)
            }
        } catch (e: JSONException) {
            // Parameters that are not valid JSON are logged and neither input is shown. The
            // callback is not used on this path either.
            Log.e(TAG, "parse param failed.")
        }
    }

    /**
     * 更新返回按钮状态
     */
    fun updateBackButton(canGoBackWithinPage: Boolean) {
        val activity = context as? MaBaseActivity
        // Needs a MaBaseActivity context, as updateNavigationBar does. canGoBackWithinPage is
        // passed on so the activity can decide how the back and home controls appear.
        activity?.setBackAndHomeVisible(isEntryPage, hasPage(pagePathValue), pagePathValue, canGoBackWithinPage)
    }
    
    /**
     * 导航到页面
     */
    fun navigateToUrl(url: String) {
        // navigateToUrl is navigate with the navigateTo open type.
        navigate(url, NAVIGATE_TO)
    }

    /**
     * 设置强调色
     */
    fun setAccentColor(accentColor: String) {
        // The parsed accent color becomes the refresh spinner's color scheme.
        val color = ColorUtil.parseHexColor(accentColor)
        swipeRefreshLayout.setColorSchemeColors(color)
    }

    /**
     * 设置主色
     */
    fun setPrimaryColor(primaryColor: String) {
        // The parsed primary color becomes the background of the refresh spinner's circle.
        val color = ColorUtil.parseHexColor(primaryColor)
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(color)
    }


    /**
     * invokeApi uses these sets to choose a handler, and dispatchViewEvent uses the input and
     * route sets.
     */
    companion object {
        val MAP_COMMANDS: Set<String> = setOf("insertMap", "updateMap", "removeMap")
        val VIDEO_PLAYER_COMMANDS: Set<String> = setOf("insertVideoPlayer", "updateVideoPlayer", "removeVideoPlayer")
        val CAMERA_COMMANDS: Set<String> = setOf("insertCamera", "updateCamera")
        val HTML_WEB_VIEW_COMMANDS: Set<String> = setOf("insertHTMLWebView")
        val COVER_VIEW_COMMANDS: Set<String> = setOf("insertCoverView", "updateCoverView")
        val COVER_IMAGE_COMMANDS: Set<String> = setOf("insertCoverImage")
        /**
         * Record commands, including the on and off listener forms, all go to
         * viewNative.sendCommand.
         */
        val RECORD_COMMANDS: Set<String> = setOf("startRecord", "pauseRecord", "resumeRecord", "stopRecord",
                "onStartRecord", "onPauseRecord", "onResumeRecord", "onStopRecord",
                "offStartRecord", "offPauseRecord", "offResumeRecord", "offStopRecord")
        /**
         * SPECIAL_PAGE_DATA_CHANGE is not in this set, so dispatchViewEvent never sends it to
         * dispatchInputCommand.
         */
        val INPUT_COMMANDS: Set<String> = setOf("SHOW_INPUT", "LINE_CHANGE")
        val STORAGE_COMMANDS: Set<String> = setOf("getStorage", "setStorage", "removeStorage", "clearStorage")
        val DOCUMENT_COMMANDS: Set<String> = setOf("openDocument")
        /**
         * Each name gets the custom prefix, so this list holds one entry:
         * "ma_custom_event_getCurrentRoute".
         */
        val ROUTE_EVENTS: List<String> = setOf("getCurrentRoute").map {
            "${CUSTOM_EVENT_PREFIX}_$it"
        }
        val VOICE_COMMANDS: Set<String> = setOf("playVoice", "stopVoice")
        
        /** 日志标签 */
        const val TAG = "PageEngine"
        
        /** 自定义事件前缀 */
        const val CUSTOM_EVENT_PREFIX = "ma_custom_event"
        
        /** 应用启动 */
        const val APP_LAUNCH = "appLaunch"
        
        /** 导航到新页面（保留当前页） */
        const val NAVIGATE_TO = "navigateTo"
        
        /** 返回上一页 */
        const val NAVIGATE_BACK = "navigateBack"
        
        /** 重定向到新页面（关闭当前页） */
        const val REDIRECT_TO = "redirectTo"
        
        /** 切换Tab */
        const val SWITCH_TAB = "switchTab"
        
        /** 重新启动应用 */
        const val RE_LAUNCH = "reLaunch"
        
        /** 加载完成 */
        const val LOAD = "load"

        /**
         * showLoading and hideLoading are listed with the route names, so invokeApi sends them to
         * viewNative.executeCommand as well.
         */
        val NAVIGATION_COMMANDS: Set<String> = setOf(NAVIGATE_TO, NAVIGATE_BACK, REDIRECT_TO, SWITCH_TAB, RE_LAUNCH,
                "showLoading", "hideLoading")
    }

}
