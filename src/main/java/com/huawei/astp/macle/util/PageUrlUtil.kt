/*
 * Turns an absolute page URL into a path relative to a mini app's disk directory, or to its "app"
 * subfolder. getPageUrlForReport finds the app registered for the host activity and takes the top
 * BasePage in the frame layout. It then blocks in runBlocking while fetchPageUrl posts a
 * PageUrlTask to the UI thread. The task reads the WebView URL there, strips the "<diskPath>/app/"
 * prefix and hands the result to UrlCallbackResume, which resumes the suspended coroutine.
 */
package com.huawei.astp.macle.util

import android.util.Log
import com.huawei.astp.macle.engine.BasePage
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.store.MacleAppImpl
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking

object PageUrlUtil {
    fun relativeToAppPath(url: String, maApp: MacleAppImpl): String  {
        var relativePath = url
        val appPath = maApp.diskPath + "/app"
        val startIndex = relativePath.indexOf(appPath)
        if (startIndex >= 0 && startIndex < relativePath.length - appPath.length - 1) {
            relativePath = relativePath.substring(startIndex + appPath.length + 1)
        }
        return relativePath
    }

    fun relativeToDiskPath(url: String, maApp: MacleAppImpl): String  {
        var relativePath = url
        val diskPath = maApp.diskPath.toString()
        val startIndex = relativePath.indexOf(diskPath)
        // Same cut as relativeToAppPath, but it stops at the disk directory, so the result keeps
        // the leading "app/".
        if (startIndex >= 0 && startIndex < relativePath.length - diskPath.length - 1) {
            relativePath = relativePath.substring(startIndex + diskPath.length + 1)
        }
        return relativePath
    }

    fun getPageUrlForReport(context: MacleNativeApiContext): String {
        val activityName = context.macleGui.hostActivity.javaClass.name
        val maApp = ActivityAppRegistry.getApp(activityName) ?: return ""
        var url :String= ""
        val frameLayout = context.macleGui.frameLayout
        if (frameLayout.childCount > 0) {
            // The last child is treated as the visible page, and the cast assumes every child of
            // frameLayout is a BasePage.
            val basePage = frameLayout.getChildAt(frameLayout.childCount - 1) as BasePage
            url =
                runBlocking {
                    fetchPageUrl(context, basePage, maApp)
                }
            Log.d("bi_report", url)
        }
        return url
    }

    interface UrlCallback {
        fun onResult(result: String)
    }

    class PageUrlTask(
        val maApp: MacleAppImpl,
        val page: BasePage,
        val callback: UrlCallback,
    ) : Runnable {
        /**
         * This runs on the UI thread because it reads the WebView's URL. A null URL reports "",
         * and a URL without the app prefix is passed on whole.
         */
        override fun run() {
            val url = page.currentWebView.url
            if (url == null) {
                callback.onResult("")
            } else {

                val appPath = maApp.diskPath + "/app"
                val startIndex = url.indexOf(appPath)
                if (startIndex >= 0 && startIndex < url.length - appPath.length - 1) {
                    callback.onResult(url.substring(startIndex + appPath.length + 1))
                } else {
                    callback.onResult(url)
                }
            }
        }
    }

    suspend fun fetchPageUrl(
        ctx: MacleNativeApiContext,
        page: BasePage,
        maApp: MacleAppImpl,
    ): String =
        suspendCoroutine { continuation ->
            ctx.macleGui.hostActivity.runOnUiThread(
                PageUrlTask(
                    maApp,
                    page,
                    UrlCallbackResume(continuation),
                ),
            )
        }

    class UrlCallbackResume(
        private val continuation: Continuation<String>,
    ) : UrlCallback {
        override fun onResult(result: String) {
            continuation.resume(result)
        }
    }
}
