/*
 * Builds the runtime for one launched mini app and answers page-level questions about it. The
 * constructor reads app/app-config.json from the workspace and picks a loader from the config
 * type. It then creates the view layer, registers every native API of the current SDK instance and
 * wires the per-app managers. The config has to be parsed before the loader, runtimeManager and
 * jsBridge are built, because all three read it. The page getters layer each page's "window" block
 * over the global window and then over fixed fallbacks. checkUpdate compares the server's main
 * package version with the running instance and starts a background update, and the results go
 * back as engine events.
 */
package com.huawei.astp.macle.engine

import android.app.Activity
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.huawei.astp.macle.R
import com.huawei.astp.macle.api.ApiManager
import com.huawei.astp.macle.event.CheckForUpdateEvent
import com.huawei.astp.macle.event.UpdateFailedEvent
import com.huawei.astp.macle.event.UpdateReadyEvent
import com.huawei.astp.macle.manager.BackgroundUpdateManager
import com.huawei.astp.macle.manager.MaFileManager
import com.huawei.astp.macle.manager.StorageManager
import com.huawei.astp.macle.manager.VoicePlayerManager
import com.huawei.astp.macle.model.AppConfig
import com.huawei.astp.macle.model.CustomFont
import com.huawei.astp.macle.model.MiniAppType
import com.huawei.astp.macle.model.Window
import com.huawei.astp.macle.permission.PermissionManager
import com.huawei.astp.macle.preload.PreloadManager
import com.huawei.astp.macle.record.RecordController
import com.huawei.astp.macle.sdk.MacleEventHandler
import com.huawei.astp.macle.sdk.MacleGui
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdkimpl.NativeApiContextImpl
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.store.AppDiskStore
import com.huawei.astp.macle.store.MacleAppImpl
import com.huawei.astp.macle.ui.MaBaseActivity
import com.huawei.astp.macle.util.ContextHolder
import com.huawei.astp.macle.util.UrlHelper
import com.huawei.astp.macle.util.file.AppFileDir
import com.huawei.astp.macle.websocket.MaWebSocketManager
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStreamReader

/**
 * Construction throws FileNotFoundException when app/app-config.json is absent from the workspace,
 * so no engine exists without a parsed config.
 */
class MiniAppEngine @Throws(FileNotFoundException::class) constructor(
    workspacePath: AppFileDir,
    maApp: MacleAppImpl,
    gui: MacleGui
) {
    val appStore: MacleAppImpl
    val workspace: AppFileDir
    val activity: Activity
    /**
     * The JvmName keeps the generated Java getter from clashing with the explicit getAppManager()
     * declared below; preloadManager and permissionManager use the same pattern.
     */
    @get:JvmName("appManager")
    val appManager: MaFileManager
    val api: ApiManager
    val recordManager: RecordController
    val pageManager: VoicePlayerManager
    val webSocket: MaWebSocketManager
    @get:JvmName("preloadManager")
    var preloadManager: PreloadManager
    val customFonts: HashMap<String, CustomFont>
    val config: AppConfig
    /**
     * Chosen once in init from the config type; isViewLayerReady requires it to report ready.
     */
    var loader: EngineEventDispatcher
    val viewLayer: ViewEngine
    val runtimeManager: StorageManager
    val jsBridge: SubPackageManager
    @get:JvmName("permissionManager")
    val permissionManager: PermissionManager
    private val eventHandler: MacleEventHandler

    init {
        workspace = workspacePath
        this.appStore = maApp
        this.activity = gui.hostActivity
        // Captured from whichever SDK instance is current at construction; updateInBackground
        // later relies on it.
        eventHandler = SdkInstanceHolder.getCurrentInstance().eventHandler
        appManager = MaFileManager(maApp.appId)
        api = ApiManager()
        recordManager =
            RecordController(this)
        pageManager =
            VoicePlayerManager(this)
        webSocket =
            MaWebSocketManager(this)
        customFonts = hashMapOf<String, CustomFont>()
        // use closes the stream even when Gson fails while parsing.
        config = FileInputStream(workspacePath.resolve("app/app-config.json").toFile()).use {
            Gson().fromJson(
                InputStreamReader(it, Charsets.UTF_8).buffered(),
                AppConfig::class.java
            )
        }
        // A config whose type equals the legacy value gets AppCacheCleaner; any other value,
        // including null, gets LogicEngine.
        loader = if (config.type == MiniAppType.LEGACY.value) {
            AppCacheCleaner(workspacePath, this)
        } else {
            LogicEngine(gui, workspacePath, this)
        }
        viewLayer = ViewEngine(gui, this)
        // Must run after api is created, because registerApi writes into it.
        SdkInstanceHolder.getCurrentInstance().nativeApis.forEach {
            registerApi(it)
        }
        // A config without a type is treated as the MACLE type here.
        runtimeManager = StorageManager(appStore.appId, activity, config.type ?: MiniAppType.MACLE.value)
        jsBridge = SubPackageManager(config, appStore, this)
        ContextHolder.setNativeApiContext(NativeApiContextImpl(gui))
        applyCapsuleStyle(config, gui.hostActivity)
        permissionManager = PermissionManager(appStore.appId, gui.hostActivity)
        preloadManager = PreloadManager(activity, appStore)
    }

    // clear old app instance
    fun clearOldAppInstance() {
        // Only the newest instance prunes the others; an engine running an older instance leaves
        // disk untouched.
        val latestAppInstanceId = AppDiskStore.getLatestInstanceId(this.appStore.appId)
        if (latestAppInstanceId == this.appStore.appInstanceId) {
            val count = AppDiskStore.deleteOtherInstances(this.appStore.appId, latestAppInstanceId)
            Log.d(TAG, "clear old app instance: $count")
        }
    }

    fun getAppConfig(): AppConfig = config
    fun getAppManager() = appManager
    fun getPreloadManager() = preloadManager
    fun getPermissionManager() = permissionManager

    val appId2: String
        get() = appStore.appId

    fun getAppVersion(): String {
        return appStore.appVersion
    }

    // background upgrade
    fun updateInBackground() {
        // On failure, the engine receives UpdateFailedEvent and every instance is deleted except
        // the one whose id comes from appStore.newStoreKey(). On success, the pending marker is
        // removed before UpdateReadyEvent goes out.
        eventHandler.backgroundUpdate(appStore.appId, object : MacleJsCallback {
            override fun fail(outputParams: JSONObject) {
                Log.i(TAG, "backgroundUpdateMiniApp failed")
                appStore.dispatchToEngine(
                    activity,
                    UpdateFailedEvent()
                )
                AppDiskStore.deleteOtherInstances(this@MiniAppEngine.appStore.appId, this@MiniAppEngine.appStore.newStoreKey().appInstanceId)
            }

            override fun success(outputParams: JSONObject) {
                Log.i(TAG, "backgroundUpdateMiniApp success")
                BackgroundUpdateManager.removePendingUpdate(appStore.appId)
                appStore.dispatchToEngine(
                    activity,
                    UpdateReadyEvent()
                )
            }
        })
    }

    // update application
    fun checkUpdate() {
        clearOldAppInstance()
        // Old instances are pruned first, so the comparison below runs against a cleaned store.
        val appInfo = BackgroundUpdateManager.getAppInfo(appStore.appId)
        if (null == appInfo) {
            Log.i(TAG, "checkMiniAppUpdate failed, result: false")
            // CheckForUpdateEvent(false) is only sent when an update for this app was pending;
            // otherwise a missing app info stays silent.
            if (BackgroundUpdateManager.pendingUpdateIds.contains(appStore.appId)) {
                appStore.dispatchToEngine(
                    activity,
                    CheckForUpdateEvent(
                        false
                    )
                )
            }
            return
        }
        // main package data match or not
        if (appInfo.mainPackage?.mappVersionId != appStore.appInstanceId) {
            Log.i(TAG, "checkMiniAppUpdate result: true")
            // new version is ready
            appStore.dispatchToEngine(activity, CheckForUpdateEvent(true))
            updateInBackground()
        }
    }

    fun getPageNavBarBackgroundColor(path: String, defaultWindow: Window): String {
        // Resolution order: the page's own window value, then the global window, then "#000000".
        // For example, a page window with a null color under a global "#ffffff" yields "#ffffff".
        // The cast is unchecked, so a page entry of another shape fails only when it is used.
        return  if (config.page.keys.contains(path) && (config.page[path] as Map<String, Window>).keys.contains("window")) {
            config.page[path]?.get("window")!!.navigationBarBackgroundColor
                ?: defaultWindow.navigationBarBackgroundColor
                ?: "#000000"
        } else {
            defaultWindow.navigationBarBackgroundColor ?: "#000000"
        }
    }

    fun getPageNavBarTitle(path: String, defaultWindow: Window): String {
        return  if (config.page.keys.contains(path) && (config.page[path] as Map<String, Window>).keys.contains("window")) {
            // Unlike the other getters, an empty page title also falls back, not just a null one.
            config.page[path]?.get("window")!!.navigationBarTitleText.let {
                    if (it.isNullOrEmpty()) defaultWindow.navigationBarTitleText ?: "" else it
                }
        } else {
            defaultWindow.navigationBarTitleText ?: ""
        }
    }

    fun getPageNavBarTextStyle(path: String, defaultWindow: Window): String {
        return  if (config.page.keys.contains(path) && (config.page[path] as Map<String, Window>).keys.contains("window")) {
            // Falls back to "white" when neither the page nor the global window sets a style.
            config.page[path]?.get("window")!!.navigationBarTextStyle
                ?: defaultWindow.navigationBarTextStyle
                ?: "white"
        } else {
            defaultWindow.navigationBarTextStyle ?: "white"
        }
    }

    fun getPageNavigationStyle(path: String, defaultWindow: Window): String {
        return  if (config.page.keys.contains(path) && (config.page[path] as Map<String, Window>).keys.contains("window")) {
            // Falls back to "default" when neither the page nor the global window sets a style.
            config.page[path]?.get("window")!!.navigationStyle
                ?: defaultWindow.navigationStyle
                ?: "default"
        } else {
            defaultWindow.navigationStyle ?: "default"
        }
    }

    fun getPageShowHomeButton(path: String, defaultWindow: Window): Boolean? {
        return  if (config.page.keys.contains(path) && (config.page[path] as Map<String, Window>).keys.contains("window")) {
            // There is no fixed fallback, so this can return null when neither level sets the
            // flag; the same holds for canBackToHome.
            config.page[path]?.get("window")!!.showHomeButton
                ?:  defaultWindow.showHomeButton
        } else {
            defaultWindow.showHomeButton
        }
    }

    fun getPageCanBackToHome(path: String, defaultWindow: Window): Boolean? {
        return  if (config.page.keys.contains(path) && (config.page[path] as Map<String, Window>).keys.contains("window")) {
            config.page[path]?.get("window")!!.canBackToHome
                ?: defaultWindow.canBackToHome
        } else {
            defaultWindow.canBackToHome
        }
    }

    /**
     * Reads config.global.window directly instead of taking a default window parameter, and ends
     * at false.
     */
    fun isPullDownRefreshEnabled(path: String): Boolean {
        return  if (config.page.keys.contains(path) && (config.page[path] as Map<String, Window>).keys.contains("window")) {
            config.page[path]?.get("window")!!.enablePullDownRefresh
                ?: config.global.window.enablePullDownRefresh
                ?: false
        } else {
            config.global.window.enablePullDownRefresh ?: false
        }
    }

    fun getPageBackgroundTextStyle(path: String, defaultWindow: Window): String {
        return  if (config.page.keys.contains(path) && (config.page[path] as Map<String, Window>).keys.contains("window")) {
            // Falls back to "dark" when neither the page nor the global window sets a style.
            config.page[path]?.get("window")!!.backgroundTextStyle
                ?: defaultWindow.backgroundTextStyle
                ?: "dark"
        }  else {
            defaultWindow.backgroundTextStyle ?: "dark"
        }
    }

    /**
     * Gathers each per-field lookup into a single Window that is fully resolved for the path, with
     * the global window as the default level.
     */
    fun getPageWindow(path: String): Window {
        val defaultWindow = config.global.window
        return Window(
            backgroundTextStyle = getPageBackgroundTextStyle(path, defaultWindow),
            navigationBarTitleText = getPageNavBarTitle(path, defaultWindow),
            navigationBarBackgroundColor = getPageNavBarBackgroundColor(path, defaultWindow),
            navigationBarTextStyle = getPageNavBarTextStyle(path, defaultWindow),
            navigationStyle = getPageNavigationStyle(path, defaultWindow),
            enablePullDownRefresh = isPullDownRefreshEnabled(path),
            showHomeButton = getPageShowHomeButton(path, defaultWindow),
            canBackToHome = getPageCanBackToHome(path, defaultWindow),
        )
    }

    /**
     * Page paths are resolved relative to the app directory inside the workspace.
     */
    fun getPageFile(htmlUrl: String): File {
        return workspace.resolve("app").resolve(htmlUrl)
            .toFile()
    }

    fun loadSubPackage(htmlUrl: String) {
        val parmaJson = JSONObject()
        parmaJson.put("url", htmlUrl)
        // The pair's first element decides whether the url belongs to a subpackage, and its second
        // element holds that subpackage's root.
        val rootPair = jsBridge.resolveNavigation("load", parmaJson.toString())

        if (rootPair.first) {
            // If the url is marked as a subpackage but no root comes back, the method returns
            // without opening any page.
            val subPackageRoot = rootPair.second ?: return
            jsBridge.loadOrDownload(subPackageRoot, object : MacleJsCallback{
                override fun success(outputParams: JSONObject) {
                    // The page opens only after its subpackage is available, so the view never
                    // loads files that are not yet there.
                    viewLayer.openPage(htmlUrl)
                }

                override fun fail(outputParams: JSONObject) {
                    Log.e(TAG, "down load package failed. path = ${subPackageRoot.appFiles}")
                    Toast.makeText(activity, activity.getString(R.string.load_sub_package_error), Toast.LENGTH_LONG).show()
                }
            })
        } else {
            viewLayer.openPage(htmlUrl)
        }
    }

    fun  applyCapsuleStyle(config: AppConfig, activity: Activity) {
        // Hosts that are not MaBaseActivity have no capsule to style; a null theme is passed on as
        // an empty string.
        if (activity !is MaBaseActivity) { return }
        activity.setCapsuleStyle(config.global.window.capsuleTheme ?: "")
    }

    fun registerApi(api: MacleNativeApi) {
        // The names are joined with joinToString's default ", " separator.
        val msg = "registerApi: ${api.names().joinToString()}"
        Log.i(TAG, msg)
        this.api.register(api)
    }

    fun getEntryPath(): String {
        val `in` = config.entryPagePath
        // The !! throws when the parsed URI has no path component.
        val inPath = Uri.parse(`in`).path!!
        // The suffix is stripped before it is appended, so the path is normalised no matter how
        // the config spelled it.
        val outPath = PagePathUtils.appendHtmlSuffix(PagePathUtils.stripHtmlSuffix(inPath))
        // Query and fragment are taken from the original entry string and put back on the
        // normalised path.
        return UrlHelper.withQueryAndFragment(`in`, outPath)
    }

    fun isViewLayerReady(): Boolean {
        // Both the loader and the view layer's result must be true.
        return loader.isReady() && viewLayer.navigateBackByDelta(1)
    }

    fun startViewLayer() {
        BridgeLogger.log(BridgeLogger.BridgeDirection.NATIVE_TO_VIEW, "", "==VIEW  LAYER START==")
        // If the Activity already has a startPageUrl, navigate to that page
        val activity = this.activity
        // Hosts that are not MaBaseActivity cannot carry a start page, so they always open the
        // entry path.
        val startPageUrl = if (activity is MaBaseActivity) {
            activity.startPageUrl
        } else {
            ""
        }
        // TextUtils.isEmpty treats null and "" alike, and either case opens the configured entry
        // page.
        if (TextUtils.isEmpty(startPageUrl)) {
            viewLayer.openPage(getEntryPath())
        } else {
            // A start page goes through loadSubPackage so that any subpackage it lives in is
            // fetched first.
            loadSubPackage(startPageUrl)
        }
    }

    fun release() {
        // Stops recording and playback without firing playback callbacks, so nothing is delivered
        // to a page that is going away.
        recordManager.stopOnPageLeave()
        pageManager.stopPlaybackWithoutCallback()
    }

    fun stopLoader() = loader.start()

    companion object {
        const val TAG = "MiniAppEngine"
    }
}
