/*
 * Maps page URLs to sub-packages and gets each sub-package's app-service.js running in the
 * engine's loader, downloading the sub-package first when its files are not on disk.
 * resolveNavigation and findSubPackage look up a SubPackageRoot in a page map that is built on
 * first use. loadOrDownload then either runs the script straight away or calls loadSubPackage,
 * which queries the app's status on a worker thread. Only an ACTIVE status or a failed query goes
 * on to downloadSubPackage, and a good download runs the script on the main thread.
 * SubPackageLoadCallback sets loaded, so later navigations to that sub-package are not reported as
 * needing a load.
 */
package com.huawei.astp.macle.engine

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.huawei.astp.macle.R
import com.huawei.astp.macle.model.AppConfig
import com.huawei.astp.macle.model.CallbackCodeEnum
import com.huawei.astp.macle.model.CallbackInfo
import com.huawei.astp.macle.model.MiniAppResponseInfo
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleRequest
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.store.MacleAppImpl
import com.huawei.astp.macle.ui.MaBaseActivity
import com.huawei.astp.macle.util.MacleApiRequests
import com.huawei.astp.macle.util.file.AppFileDir
import com.huawei.astp.macle.util.file.FileUtils
import org.json.JSONObject
import java.nio.charset.StandardCharsets

/**
 * Sub-package loading manager.
 * Manages sub-package creation, loading, and query.
 */
class SubPackageManager(
    private val appConfig: AppConfig,
    private val maApp: MacleAppImpl,
    private val miniAppEngine: MiniAppEngine
) {
    /**
     * Taken from the SDK instance that is current when this manager is built, not looked up again
     * on each download.
     */
    private val eventHandler = SdkInstanceHolder.currentInstance.eventHandler
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Stays null until the first findSubPackage call, then is built once and never rebuilt; keys
     * are lowercased page paths.
     */
    private var subPkgPagesMap: HashMap<String, SubPackageRoot>? = null

    /**
     * Inner class so the query result can reach maApp, mainHandler and downloadSubPackage of the
     * owning manager.
     */
    private inner class SubPackageInfoCallback(
        private val subPkgRoot: SubPackageRoot,
        private val callback: MacleJsCallback
    ) : MacleRequest.Callback {
        override fun onFail(errorCode: Int, errorMsg: String) {
            Log.e(LOG_TAG, "query app info failed.")
            if (errorCode == CallbackCodeEnum.HOST_APP_UNAVAILABLE.value) {
                Log.e(LOG_TAG, CallbackInfo(errorCode, errorMsg).toString())
            }
            // A failed status query does not stop the load; the download is still tried, and
            // HOST_APP_UNAVAILABLE only adds a log line.
            downloadSubPackage(subPkgRoot, callback)
        }

        override fun onSuccess(response: String) {
            // The body must be JSON, or this constructor throws; its "data" field holds a JSON
            // string that Gson parses again.
            val responseJson = JSONObject(response)
            val responseInfo = Gson().fromJson(
                responseJson.optString("data", ""),
                MiniAppResponseInfo::class.java
            )
            if (responseInfo?.data == null) {
                Log.e(LOG_TAG, "query mini app info failed. response invalid!")
                // A missing or unparsable data object fails the JS callback on the main thread
                // without hiding the loading view.
                mainHandler.post { callback.fail() }
                return
            }
            val curActivity: Activity = miniAppEngine.viewLayer.gui.hostActivity
            val appInfo = responseInfo.data
            var errMsg = ""
            // An INACTIVE app swaps the page for an error view (InactivePage in other hosts) and fails.
            if (TextUtils.equals(appInfo.status, "INACTIVE")) {
                curActivity.runOnUiThread {
                    miniAppEngine.viewLayer.hideLoading()
                    if (curActivity is MaBaseActivity) {
                        val tips = curActivity.getString(R.string.macle_mini_program_inactive_tips)
                        curActivity.showErrorView(tips, maApp.appName)
                    } else {
                        miniAppEngine.viewLayer.gui.frameLayout.addView(InactivePage(curActivity))
                    }
                    callback.fail()
                }
                return
            } else if (TextUtils.equals(appInfo.status, "DEPRECATED")) {
                // DEPRECATED does not download: it falls through to the toast and then fails.
                errMsg = curActivity.getString(R.string.macle_mini_program_deprecate)
            }
            if (TextUtils.equals(appInfo.status, "ACTIVE")) {
                // download subPackage
                downloadSubPackage(subPkgRoot, callback)
                return
            }
            // Any status other than ACTIVE or INACTIVE ends here; for statuses other than
            // DEPRECATED, errMsg is still empty, so the toast is blank.
            val arg = errMsg
            curActivity.runOnUiThread {
                miniAppEngine.viewLayer.hideLoading()
                Toast.makeText(curActivity, arg, Toast.LENGTH_SHORT).show()
                callback.fail()
            }
        }
    }

    fun loadSubPackage(
        subPkgRoot: SubPackageRoot,
        callback: MacleJsCallback
    ) {
        // The download callbacks or the status failure branches hide this indicator.
        miniAppEngine.viewLayer.showLoading(R.string.sub_pkg_loading)
        // query mini app info off the main thread
        val thread = Thread {
            val infoCallback = SubPackageInfoCallback(subPkgRoot, callback)
            // A non-empty appSign asks for the trial build of this exact version; otherwise the
            // latest version is queried.
            if (!TextUtils.isEmpty(maApp.appSign)) {
                MacleApiRequests.requestTrialApp(
                    maApp.appId,
                    maApp.appVersion,
                    maApp.appSign,
                    infoCallback
                )
            } else {
                MacleApiRequests.requestLatestVersion(
                    maApp.appId,
                    infoCallback
                )
            }
        }
        thread.start()
    }

    fun loadAppService(subPkg: SubPackageRoot, callback: MacleJsCallback) {
        // The script is read as UTF-8, and its run result goes to SubPackageLoadCallback, which
        // marks the sub-package loaded.
        val appServiceFile = subPkg.appFiles.resolve("app-service.js")
        miniAppEngine.loader.runScript(
            FileUtils.readFileAsString(appServiceFile, StandardCharsets.UTF_8),
            SubPackageLoadCallback(subPkg, appServiceFile, callback)
        )
    }

    fun findSubPackage(url: String): SubPackageRoot? {
        if (subPkgPagesMap == null) {
            subPkgPagesMap = buildPagesMap()
        }

        if (subPkgPagesMap!!.isEmpty()) {
            return null
        }

        // Example: "pages/Shop/index.html?id=1" becomes "pages/shop/index" and matches.
        // "pages/shop/index?id=1" keeps its query and finds nothing.
        return subPkgPagesMap!![url.substringBefore(".html").lowercase()]
    }

    private fun isNavigationCommand(command: String) =
        command in setOf("navigateTo", "redirectTo", "load")

    private fun buildPagesMap(): HashMap<String, SubPackageRoot> {
        val map = HashMap<String, SubPackageRoot>()
        val subPackages = appConfig.subPackages
        if (subPackages == null || subPackages.isEmpty()) {
            return map
        }
        // A single store key is shared by every SubPackageRoot built here.
        val appInstance = maApp.newStoreKey()
        for (sp in subPackages) {
            val subPkgRoot = SubPackageRoot(sp.root, appInstance)
            // If two sub-packages list the same page, the one listed later wins.
            for (page in sp.pages) {
                map[page.lowercase()] = subPkgRoot
            }
        }
        return map
    }

    /**
     * Checks whether a navigation command targets a sub-package.
     * The first value is true when that sub-package is not loaded yet; the second is the sub-package, if any.
     */
    fun resolveNavigation(command: String, inputParams: String): Pair<Boolean, SubPackageRoot?> {
        if (!isNavigationCommand(command)) return Pair(false, null)

        // A missing url becomes an empty string and normally finds no sub-package.
        val url = JSONObject(inputParams).optString("url", "")
        val subPkg = findSubPackage(url) ?: return Pair(false, null)

        // True tells the caller it must load this sub-package before it navigates.
        if (!subPkg.loaded) {
            return Pair(true, subPkg)
        }
        return Pair(false, subPkg)
    }

    fun loadOrDownload(subPkgRoot: SubPackageRoot, callback: MacleJsCallback) {
        // Only the presence of the files decides; the loaded flag is not checked, so a loaded
        // package would run its script again.
        if (subPkgRoot.appFiles.exists()) {
            loadAppService(subPkgRoot, callback)
        } else {
            loadSubPackage(subPkgRoot, callback)
        }
    }

    fun downloadSubPackage(
        subPkg: SubPackageRoot,
        callback: MacleJsCallback
    ) {
        eventHandler.downLoadSubPackage(maApp, subPkg.root, object : MacleJsCallback {
            override fun success(outputParams: JSONObject) {
                // Runs on whatever thread the event handler calls back on; only the JS callback is
                // moved to the main thread.
                miniAppEngine.viewLayer.hideLoading()
                Log.i(LOG_TAG, "download subpackage[${subPkg.root}] success")
                mainHandler.post {
                    // A reported success with no files on disk is treated as a failure.
                    if (!subPkg.appFiles.exists()) {
                        callback.fail()
                        return@post
                    }
                    loadAppService(subPkg, callback)
                }
            }

            override fun fail(outputParams: JSONObject) {
                miniAppEngine.viewLayer.hideLoading()
                Log.e(LOG_TAG, "download subpackage[${subPkg.root}] false")
                // Switch to main thread for callback
                mainHandler.post { callback.fail() }
            }
        })
    }

    private class SubPackageLoadCallback(
        private val subPkgRoot: SubPackageRoot,
        private val appServiceFile: AppFileDir,
        private val callback: MacleJsCallback
    ) : MacleJsCallback {
        override fun success(outputParams: JSONObject) {
            // Set before the caller hears of success, so a navigation it then makes sees the
            // package as loaded.
            subPkgRoot.loaded = true
            Log.i(
                LOG_TAG,
                "load subPackage[${subPkgRoot.root}] app_service[${appServiceFile}] success"
            )
            // The script's own outputs are dropped; the caller always gets an empty object.
            callback.success(JSONObject())
        }

        override fun fail(outputParams: JSONObject) {
            Log.e(
                LOG_TAG,
                "load subPackage[${subPkgRoot.root}] app_service[${appServiceFile}] failed"
            )
            callback.fail()
        }
    }

    companion object {
        const val LOG_TAG = "SubPackageManager"
    }
}
