/*
 * Decides which URLs a WebView hosting a mini app may load. Both shouldOverrideUrlLoading
 * overloads return the negation of isUriAllowed, because returning true cancels the load.
 * isUriAllowed finds the app from the hosting context's class name through ActivityAppRegistry.
 * For http and https, it uses WhiteListManager's enabled flag and stored patterns. File URIs must
 * resolve into that app instance's own internal or external directory.
 */
package com.huawei.astp.macle.secure

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.store.AppDiskStore
import com.huawei.astp.macle.store.MacleAppImpl
import com.huawei.astp.macle.util.file.FileUtils
import java.io.File

open class SafeWebClient(private val context: Context) : WebViewClient() {
    private val TAG = "SafeWebClient"

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        return !isUriAllowed(uri)
    }

    /**
     * If no app is registered for the context's class name, every URI is rejected, whatever its
     * scheme.
     */
    fun isUriAllowed(uri: Uri): Boolean {
        val activityKey = context.javaClass.name
        val macleAppInfo: MacleAppImpl = ActivityAppRegistry.getApp(activityKey)
            ?: return false
        val scheme = uri.scheme
        if (scheme != null) {
            when (scheme) {
                "http", "https" -> {
                    // While the whitelist is disabled, any http(s) URL passes; once it is enabled,
                    // a list that has not been fetched yet rejects everything.
                    return if (!WhiteListManager.isWhiteListEnabled(macleAppInfo.appId)) {
                        true
                    } else matchWhiteList(uri.toString(), macleAppInfo.appId)
                }

                "file" -> {
                    // The raw path is checked before canonicalisation, and the canonical result is
                    // checked again.
                    if (!FileUtils.isSafePath(uri.path)) {
                        return false
                    }
                    // Only files inside this mini app instance's own directories may be loaded
                    val externalPath: String = File(uri.path).canonicalPath
                    if (!FileUtils.isSafePath(externalPath)) {
                        Log.e(TAG, "path is not legal")
                        return false
                    } else if (externalPath.startsWith(
                            AppDiskStore.getAppPath(macleAppInfo.appId).rootDirectory().canonicalPath + "/" + macleAppInfo.appInstanceId
                        )
                    ) {
                        Log.i(TAG, "path legal")
                        return true
                    } else if (externalPath.startsWith(
                            AppDiskStore.getExternalAppPath(macleAppInfo.appId).rootDirectory().canonicalPath + "/" + macleAppInfo.appInstanceId
                        )
                    ) {
                        Log.i(TAG, "path legal")
                        return true
                    }
                    Log.e(TAG, "path is not legal")
                    return false
                }
            }
        }
        // A null scheme, or any scheme other than http, https and file, is allowed.
        return true
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // An empty URL is cancelled outright.
        if (TextUtils.isEmpty(url)) {
            return true
        }
        val uri: Uri = Uri.parse(url)
        return !isUriAllowed(uri)
    }

    fun matchWhiteList(url: String, appId: String): Boolean {
        val whiteList: String? = WhiteListManager.getWhiteList(appId)
        // An absent or empty stored list rejects the URL.
        if (TextUtils.isEmpty(whiteList)) {
            Log.i(TAG, "whitelist empty")
            return false
        }
        // The stored whitelist is a JSON array of pattern strings; the TypeToken carries the
        // generic list type Gson needs.
        val listType = object : TypeToken<List<String?>?>() {}.type
        val patterns = Gson()
            .fromJson<List<String>>(whiteList, listType)
        return UrlMatcher.matchUrls(url, patterns.toTypedArray<String>())
    }
}
