/*
 * Updates one tab of the current page's tab bar with new text and icons. simpleInvoke runs helpers
 * in a fixed order: app lookup, engine, current tab page, the two icon paths, then the index check
 * and the update. Each helper reports its own failure to the callback and returns null, so the
 * caller's ?: return stops at the first problem and the callback gets one answer. Icon paths that
 * pass the checks are resolved against the app folder or the engine's temp directory before the
 * tab bar changes.
 */
package com.huawei.astp.macle.api

import android.app.Activity
import android.util.Log
import com.huawei.astp.macle.R
import com.huawei.astp.macle.engine.MiniAppEngine
import com.huawei.astp.macle.engine.TabPage
import com.huawei.astp.macle.engine.ViewEngine
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.manager.MaFileManager
import com.huawei.astp.macle.sdk.MacleGui
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.store.MacleAppImpl
import com.huawei.astp.macle.util.file.AppFileDir
import com.huawei.astp.macle.util.file.FileUtils
import org.json.JSONObject

@MacleNativeApiName("setTabBarItem")
object SetTabBarItemApi : MacleNativeApi {

    const val TAG = "MaSetTabBarItem"

    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        val macleGui = context.macleGui
        val activity = macleGui.getHostActivity()
        val app = findAppStore(activity, callback) ?: return
        val engine = getEngine(app, callback, activity) ?: return
        val basePage = getCurrentTabPage(macleGui, callback, activity, context) ?: return
        val iconPath = resolveIconPath(params, callback, activity) ?: return
        val selectedIconPath = resolveSelectedIconPath(params, callback, activity) ?: return
        val tabDir = "${app.diskPath}/app"
        val tempDir = engine.appManager.tempDir
        // An absent icon path arrives here as an empty string. It stays empty instead of being
        // resolved into the bare app folder, so the tab bar receives "" for that icon.
        val resolvedIcon = if (iconPath.isEmpty()) "" else resolvePath(iconPath, tabDir, tempDir)
        val resolvedSelected = if (selectedIconPath.isEmpty()) "" else resolvePath(selectedIconPath, tabDir, tempDir)
        applyTabBarItem(basePage, params, callback, activity, Pair(resolvedIcon, resolvedSelected))
    }

    /**
     * Looks up the mini app by the host activity's class name. If there is none, it fails the call
     * with the generic executeFailed text.
     */
    fun findAppStore(
        activity: Activity,
        callback: MacleJsCallback
    ): MacleAppImpl? {
        val key = activity.javaClass.name
        val appStore = ActivityAppRegistry.getApp(key)
        if (appStore == null) {
            callback.fail(JSONObject().put("errMsg", "setTabBarItem: ${activity.getString(R.string.executeFailed)}"))
            return null
        }
        return appStore
    }

    fun getEngine(
        appStore: MacleAppImpl,
        callback: MacleJsCallback,
        activity: Activity
    ): MiniAppEngine? {
        val engine = appStore.engine
        if (engine == null) {
            callback.fail(JSONObject().put("errMsg", "setTabBarItem: ${activity.getString(R.string.executeFailed)}"))
            return null
        }
        return engine
    }

    /**
     * Accepts only a TabPage. A missing page is also logged with the nullCurrentPage text, while a
     * page of another type fails without a log.
     */
    fun getCurrentTabPage(
        macleGui: MacleGui,
        callback: MacleJsCallback,
        activity: Activity,
        apiContext: MacleNativeApiContext
    ): TabPage? {
        val basePage = ViewEngine.getPageOf(macleGui)
        if (basePage == null) {
            callback.fail(JSONObject().put("errMsg", "setTabBarItem: ${activity.getString(R.string.executeFailed)}"))
            Log.e(TAG, "setTabBarItem: fail,${apiContext.macleGui.getHostActivity().getString(R.string.nullCurrentPage)}")
            return null
        }
        if (basePage !is TabPage) {
            callback.fail(JSONObject().put("errMsg", "setTabBarItem: ${activity.getString(R.string.executeFailed)}"))
            return null
        }
        return basePage
    }

    /**
     * Returns "" when iconPath is absent, null after failing the call, and otherwise the path. A
     * path starting with ".", such as "./a.png" or "../a.png", is rejected before the
     * FileUtils.isSafePath check runs.
     */
    fun resolveIconPath(params: JSONObject, callback: MacleJsCallback, activity: Activity): String? {
        val iconPath = if (params.has("iconPath")) params.getString("iconPath") else null
        if (iconPath != null && iconPath.startsWith(".")) {
            callback.fail(JSONObject().put("errMsg", "setTabBarItem: ${activity.getString(R.string.executeFailed)}, ${activity.getString(R.string.iconPathError)}"))
            return null
        }
        if (!FileUtils.isSafePath(iconPath)) {
            callback.fail(JSONObject().put("errMsg", "setTabBarItem: ${activity.getString(R.string.executeFailed)}, ${activity.getString(R.string.iconPathInvalid)}"))
            return null
        }
        return iconPath ?: ""
    }

    /**
     * Applies the same rules as resolveIconPath to selectedIconPath; only the error texts differ.
     */
    fun resolveSelectedIconPath(params: JSONObject, callback: MacleJsCallback, activity: Activity): String? {
        val selectedIconPath = if (params.has("selectedIconPath")) params.getString("selectedIconPath") else null
        if (selectedIconPath != null && selectedIconPath.startsWith(".")) {
            callback.fail(JSONObject().put("errMsg", "setTabBarItem: ${activity.getString(R.string.executeFailed)}, ${activity.getString(R.string.selectedIconPathError)}"))
            return null
        }
        if (!FileUtils.isSafePath(selectedIconPath)) {
            callback.fail(JSONObject().put("errMsg", "setTabBarItem: ${activity.getString(R.string.executeFailed)}, ${activity.getString(R.string.selectedIconPathInvalid)}"))
            return null
        }
        return selectedIconPath ?: ""
    }

    fun applyTabBarItem(
        basePage: TabPage,
        params: JSONObject,
        callback: MacleJsCallback,
        activity: Activity,
        iconPaths: Pair<String, String>
    ) {
        // Text is optional and is passed on as null when absent. The index is checked only after
        // both icon paths, so a bad path is reported before a bad index.
        val text = if (params.has("text")) params.getString("text") else null
        val index = parseIndex(params, callback, activity)
        if (index != null) {
            val tabBar = basePage.tabBar
            // Valid indexes run from 0 to tabItemCount - 1. With four tabs, both 4 and -1 are
            // rejected.
            if (index > tabBar.tabItemCount - 1 || index < 0) {
                callback.fail(JSONObject().put("errMsg", "setTabBarItem: ${activity.getString(R.string.executeFailed)}, ${activity.getString(R.string.indexOutOfRange)}"))
                return
            }
            tabBar.updateItem(index, text, iconPaths.first, iconPaths.second)
            callback.success(JSONObject().put("errMsg", "setTabBarItem: ${activity.getString(R.string.executeSuccess)}"))
        }
    }

    fun parseIndex(params: JSONObject, callback: MacleJsCallback, activity: Activity): Int? {
        val indexObj = if (params.has("index")) params.get("index") else null
        // Only a value stored as an Int passes. A string such as "1" or a decimal such as 1.5
        // fails with the indexNotNumber text.
        if (indexObj == null || indexObj !is Int) {
            callback.fail(JSONObject().put("errMsg", "setTabBarItem: ${activity.getString(R.string.executeFailed)}, ${activity.getString(R.string.indexNotNumber)}"))
            return null
        }
        return indexObj
    }

    /**
     * Temp-scheme paths map into the engine's temp directory after their scheme is stripped. Other
     * paths are joined to basePath with one slash: with basePath "/data/x/app", both "img/a.png"
     * and "/img/a.png" give "/data/x/app/img/a.png".
     */
    fun resolvePath(path: String, basePath: String, tempDir: AppFileDir): String {
        val tempPaths = MaFileManager.PATHS
        return if (tempPaths.isTempPath(path)) {
            tempDir.toFile(tempPaths.stripScheme(path)).toString()
        } else if (path.startsWith("/")) {
            "$basePath$path"
        } else {
            "$basePath/$path"
        }
    }
}
