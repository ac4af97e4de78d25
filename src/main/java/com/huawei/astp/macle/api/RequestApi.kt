/*
 * Handles the "request" native call: it checks the url and method, then starts two background
 * threads, one that looks up preloaded data for the same request and one that sends the real
 * network request through RequestUtil. Preload results go only to callbacks that are
 * MacleRequestCallBack, through preload(), with one of the status codes below. Network results are
 * posted to the main thread as success or fail, and their timing is reported through
 * PerformanceTracker. The preload thread must store the app's manager in the shared preloadManager
 * field before fetchWithPreload and fetchPreloadData read it.
 */
package com.huawei.astp.macle.api

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import com.huawei.astp.macle.R
import com.huawei.astp.macle.log.performance.PerformanceTracker
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.model.log.RequestData
import com.huawei.astp.macle.preload.PreloadManager
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.sdk.MacleRequest
import com.huawei.astp.macle.sdk.MacleRequestCallBack
import com.huawei.astp.macle.util.PageUrlUtil
import com.huawei.astp.macle.util.RequestUtil
import org.json.JSONException
import org.json.JSONObject
import java.net.URI
import java.net.URISyntaxException

@MacleNativeApiName("request")
object RequestApi : MacleNativeApi {
    private var TAG = "[API:request]"

    /**
     * Shared by every call and reassigned by each request's preload thread. Reading it before any
     * request has set it throws UninitializedPropertyAccessException.
     */
    lateinit var preloadManager: PreloadManager
    /**
     * These strings go into the statusCode field of results passed to
     * MacleRequestCallBack.preload.
     */
    const val CODE_FETCH_DATA_EMPTY = "0607004"
    const val CODE_PRELOAD_ERROR = "0607003"
    const val CODE_DATA_MISMATCH = "0607002"  // 请求数据与预加载的请求参数不一致
    const val CODE_URL_NOT_EXIST = "0607001"  // 当前请求URL是否被预加载过
    const val CODE_SUCCESS = "0"
    const val CODE_INVALID_RULE ="0607005"

/**
 * Each validation failure returns before any thread starts, so neither the preload lookup nor the
 * network request runs.
 */
override fun simpleInvoke(
    context: MacleNativeApiContext,
    params: JSONObject,
    callback: MacleJsCallback,
) {
    Log.i(TAG, "input: $params")
    // The host activity's class name is the key used to find the app that owns this call.
    val activityClassName = context.macleGui.hostActivity.javaClass.name
    val app = ActivityAppRegistry.getApp(activityClassName)

    // Resolved on every call from the app bound to the host activity. Throws if no app is
    // registered for that activity class.
    val manager = app?.engine!!.preloadManager
    val uiHandler = Handler(Looper.getMainLooper())

    val url = params.optString("url", "")
    if (url.isEmpty()) {
        // The preload channel (a MacleRequestCallBack only) is told first, then the normal fail
        // callback.
        notifyInvalidRule(callback)
        val errorMsg = context.macleGui.hostActivity.getString(R.string.urlNotString)
        notifyFail(errorMsg, callback)
        Log.d(TAG, "parameter.url should be String")
        return
    }

    // The trimmed url is used only for this check. The untrimmed url is what both threads receive.
    if (!Patterns.WEB_URL.matcher(url.trim()).matches()) {
        notifyInvalidRule(callback)
        val errorMsg = context.macleGui.hostActivity.getString(R.string.urlInvalid)
        notifyFail(errorMsg, callback)
        Log.d(TAG, "parameter.url invalid")
        return
    }

    val method = if (params.has("method")) {
        params.getString("method")
    } else {
        "GET"
    }
    // The comparison is case-sensitive, so "get" or "post" is rejected.
    if (method != "POST" && method != "GET") {
        Log.d(TAG, "fail:ErrorMsg = unsupported method")
        notifyInvalidRule(callback)
        val errorMsg = context.macleGui.hostActivity.getString(R.string.methodUnsupported)
        notifyFail(errorMsg, callback)
        return
    }

    // Data stays untyped here. The network path sends its string form, and the preload path parses
    // it as JSON for POST.
    val data = if (params.has("data")) params.get("data") else ""
    val header: JSONObject = if (params.has("header")) {
        params.getJSONObject("header")
    } else {
        JSONObject()
    }
    // Passed unchanged to RequestUtil.sendRequest.
    val timeout: Int = params.optInt("timeout", 60000)
    // Taken before the threads start, so the reported duration includes thread start-up as well as
    // network time.
    val startTime: Long = System.currentTimeMillis()

    // Locking on the object serializes preload lookups across concurrent requests, so another call
    // cannot swap preloadManager between this assignment and its use.
    Thread {
        synchronized(RequestApi) {
            preloadManager = manager
            runPreloadRequest(url, data, header, method, callback)
        }
    }.start()

    // Runs without the lock and at the same time as the preload thread, so preload and network
    // results may arrive in either order.
    Thread {
        sendNetworkRequest(url, data, method, header, timeout, uiHandler, context, params, startTime, callback)
    }.start()
}


    private fun runPreloadRequest(url: String, data: Any, header: JSONObject, method: String, callback: MacleJsCallback) {
        fetchWithPreload(url, data, header, method, callback)
    }

    private fun sendNetworkRequest(url: String, data: Any, method: String, header: JSONObject, timeout: Int, uiHandler: Handler, context: MacleNativeApiContext, params: JSONObject, startTime: Long, callback: MacleJsCallback) {
        // With no data, the body is the empty string. A JSON object is sent as its JSON text.
        RequestUtil.sendRequest(url, data.toString(), method, header, timeout, object : MacleRequest.Callback {
            override fun onSuccess(response: String) {
                val responseWrapper = JSONObject(response)
                uiHandler.post { reportSuccess(responseWrapper, callback) }
                // Runs on the callback's thread with a fixed status of 200, not inside the posted
                // block.
                reportPerformance(context, params, startTime, url, 200, "success")
            }

            override fun onFail(errorCode: Int, errorMsg: String) {
                // The fail callback and the performance report both run on the main thread, in
                // that order.
                uiHandler.post {
                    reportFailure(errorMsg, callback, context, params, startTime, url, errorCode)
                }
            }
        })
    }

    private fun reportSuccess(responseWrapper: JSONObject, callback: MacleJsCallback) {
        Log.i(TAG, "success, output: $responseWrapper")
        callback.success(responseWrapper)
    }

    private fun reportFailure(errorMsg: String, callback: MacleJsCallback, context: MacleNativeApiContext, params: JSONObject, startTime: Long, url: String, errorCode: Int) {
        Log.e(TAG, "fail: errorMsg = $errorMsg")
        notifyFail(errorMsg, callback)
        reportPerformance(context, params, startTime, url, errorCode, errorMsg)
    }

    fun notifyFail(errorMsg: String, callback: MacleJsCallback) {
        val responseWrapper = JSONObject()
        // For example, errorMsg "timeout" becomes "MaRequest:fail,timeout".
        responseWrapper.put("errMsg", "MaRequest:fail,$errorMsg")
        callback.fail(responseWrapper)
    }

    /**
     * Nothing is reported when no app is registered for the host activity. When pagePath is empty,
     * the route comes from PageUrlUtil and must not be null.
     */
    fun reportPerformance(context: MacleNativeApiContext, params: JSONObject, startTime: Long, url: String, statusCode: Int, errorMsg: String) {
        val activity = context.macleGui.getHostActivity()
        val className = activity.javaClass.name
        val app = ActivityAppRegistry.getApp(className)
        val pagePath: String = params.optString("pagePath", "")
        val route: String? = if (TextUtils.isEmpty(pagePath)) {
            PageUrlUtil.getPageUrlForReport(context)
        } else {
            pagePath
        }
        if (app != null) {
            val appId: String = app.appId
            val appVersion: String = app.appVersion
            // Milliseconds since the call began. For example, startTime 1000 and now 1350 give
            // 350.
            val process: Long = System.currentTimeMillis() - startTime
            val currentTime: Long = System.currentTimeMillis()
            val data = RequestData(appId, appVersion, "request", route!!, process, currentTime, url, statusCode, errorMsg)
            PerformanceTracker.reportRequest(data)
        }
    }

    /**
     * Builds the lookup key and the parameter object that preload entries are compared against.
     * For GET, these come from the url's query; for POST, they come from data.
     */
    fun fetchWithPreload(url: String, data: Any, header: JSONObject, method: String, callback: MacleJsCallback) {
        var fullUrl = url
        var dataJson: JSONObject

        try {
            val uri = URI(url)
            if (method == "GET") {
                val query = uri.query  // extract query string key=value&key=value
                if (query != null) {
                    fullUrl = url.replace(query, "").substringBeforeLast("?")
                    dataJson = preloadManager.parseQuery(query)
                } else {
                    dataJson = JSONObject()
                }
            } else {
                // For POST, data must be JSON object text; other data skips the preload lookup.
                dataJson = if (data != "") {
                    JSONObject(data.toString())
                } else {
                    JSONObject()
                }
            }
        } catch (e: URISyntaxException) {
            Log.e("preload fail:", "uri format error")
            return
        } catch (e: JSONException) {
            Log.e("preload fail:", "data format error")
            return
        }

        // A matching cached entry registers the callback with the manager. fetchPreloadData runs
        // whether or not it matched.
        if (preloadManager.hasCache(fullUrl)) {
            val cachedParams = preloadManager.getCachedParams(fullUrl)
            if (cachedParams != null && preloadManager.matchesCache(cachedParams, method, dataJson, header)) {
                preloadManager.addCallback(fullUrl, callback)
            }
        }

        fetchPreloadData(fullUrl, method, dataJson, header, callback)
    }
    /**
     * Callbacks that are not MacleRequestCallBack get nothing here. Only the normal fail path
     * reaches them.
     */
    fun notifyInvalidRule(callback: MacleJsCallback) {
        val requestCallback = callback as? MacleRequestCallBack ?: return
        val responseWrapper = JSONObject()
            .put("statusCode", CODE_INVALID_RULE)
            .put("errMsg", "invalid preload rule")
            .put("data", null)
        requestCallback.preload(responseWrapper)
    }

    /**
     * Reads the stored entry for fullUrl, checks it against this request, and sends exactly one
     * preload result to a MacleRequestCallBack.
     */
    fun fetchPreloadData(fullUrl: String, method: String, data: JSONObject, header: JSONObject, callback: MacleJsCallback) {
        val key = JSONObject()
        key.put("key", fullUrl)
        // Captured in a local so the asynchronous storage callback uses this request's manager,
        // even if a later request reassigns the field.
        val manager = preloadManager
        manager.eventSender.getStorage(key, object : MacleJsCallback {
            override fun success(outputParams: JSONObject) {
                if (manager.matchesCache(outputParams, method, data, header)) {
                    Log.e("fetchData", "ready")
                    val preloadFetchedData = outputParams.optJSONObject("fetchedData")
                    if (preloadFetchedData != null) {
                        // Only an "MaRequest:ok" entry is rewritten as a preload success with
                        // CODE_SUCCESS. Any other fetchedData is forwarded unchanged.
                        if (preloadFetchedData.optString("errMsg") == "MaRequest:ok") {
                            preloadFetchedData.put("errMsg", "preload success")
                            preloadFetchedData.put("statusCode", CODE_SUCCESS)
                            Log.d(TAG, "preload success")
                        }
                        if (callback is MacleRequestCallBack) {
                            callback.preload(preloadFetchedData)
                        }
                    } else {
                        val errMsg = JSONObject()
                        errMsg.put("statusCode", CODE_FETCH_DATA_EMPTY)
                        errMsg.put("data", "")
                        errMsg.put("errMsg", "fetchData is empty")
                        if (callback is MacleRequestCallBack) {
                            callback.preload(errMsg)
                        }
                        Log.d(TAG, "preload fail,fetchData is empty")
                    }
                } else {
                    // The stored entry exists but was made with a different method, data or
                    // header.
                    val responseWrapper = JSONObject()
                    responseWrapper.put("errMsg", "parameter mismatch")
                    responseWrapper.put("statusCode", CODE_DATA_MISMATCH)
                    responseWrapper.put("data", "")
                    if (callback is MacleRequestCallBack) {
                        callback.preload(responseWrapper)
                    }
                    Log.d(TAG, "preload fail,parameter mismatch")
                }
            }

            // Any storage failure is treated as the url never having been preloaded.
            override fun fail(outputParams: JSONObject) {
                val fail = JSONObject()
                fail.put("errMsg", "url is not exist")
                fail.put("statusCode", CODE_URL_NOT_EXIST)
                fail.put("data", "")
                if (callback is MacleRequestCallBack) {
                    callback.preload(fail)
                }
                Log.d(TAG, "preload fail,url is not exist")
            }
        })
    }
}
