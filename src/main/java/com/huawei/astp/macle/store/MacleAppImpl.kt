/*
 * Wraps a MacleAppInfo as a runnable mini app: it resolves the app's on-disk instance directory,
 * downloads the package (optionally checking its signature), and launches it in an activity class
 * taken from ActivityPool. startWithPage picks or frees an activity slot, binds it to this app and
 * starts it with an Intent that carries the app info and page settings. startInGui installs the
 * framework if needed, then launchEngine builds a MiniAppEngine on the UI thread and reports
 * success under the key "<appId>_start", which is the same key startWithPage registers its
 * callback under. diskDir is derived from appInfo's id, instanceId and version and is rebuilt
 * whenever the instanceId is replaced. The downloading flag set by download makes launchEngine
 * clear the engine's package cache.
 */
package com.huawei.astp.macle.store

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.huawei.astp.macle.R
import com.huawei.astp.macle.engine.MiniAppEngine
import com.huawei.astp.macle.event.AppEvent
import com.huawei.astp.macle.log.performance.PerformanceTracker
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.manager.ActivityPool
import com.huawei.astp.macle.manager.AppVisitRegistry
import com.huawei.astp.macle.model.CallbackCodeEnum
import com.huawei.astp.macle.model.CallbackInfo
import com.huawei.astp.macle.model.MacleAppInfo
import com.huawei.astp.macle.model.MiniAppType
import com.huawei.astp.macle.model.OpenTypeEnum
import com.huawei.astp.macle.model.RsMiniAppInfo
import com.huawei.astp.macle.sdk.MacleApp
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleGui
import com.huawei.astp.macle.sdk.MacleResult
import com.huawei.astp.macle.sdkimpl.CallbackResult
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.sdkimpl.ServiceHelper
import com.huawei.astp.macle.ui.MaBaseActivity
import com.huawei.astp.macle.util.CallbackUtil
import com.huawei.astp.macle.util.Digests
import com.huawei.astp.macle.util.PagePathResolver
import com.huawei.astp.macle.util.RsaSignVerifier
import com.huawei.astp.macle.util.SoftKeyboardAdjuster
import com.huawei.astp.macle.util.file.AppFileDir
import com.huawei.astp.macle.util.unzipFile
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject

/**
 * store uses SharedPreferences: key=activityClassName, value=time-app-started
 */
class MacleAppImpl(appInfo: MacleAppInfo, openType: OpenTypeEnum = OpenTypeEnum.NORMAL_OPEN) : MacleApp {
    val appInfo: MacleAppInfo = appInfo
    /**
     * Built from newStoreKey(). It is reassigned by init, applyRemoteInfo and refreshInstanceId,
     * so it always follows the latest instanceId those methods set.
     */
    private var diskDir: AppFileDir
    val openType: OpenTypeEnum
    /**
     * Stays null until launchEngine succeeds; dispatchToEngine drops events while it is null.
     */
    var engine: MiniAppEngine? = null

    companion object {
        const val TAG: String = "MaApp"

        /**
         * launch one app instance
         */
        private fun launchEngine(app: MacleAppImpl, gui: MacleGui) {
            // The order matters: the engine is stored on the app before preload, the host class is
            // registered only after preload and the keyboard setup, and success is reported only
            // after the loader stops.
            try {
                val engine = MiniAppEngine(app.getDiskDir(), app, gui)
                app.engine = engine
                // A download in this app's lifetime means the files on disk may have changed, so
                // cached package data is cleared before preload reads them again.
                if (app.downloading) {
                    engine.preloadManager.packageCache().clear()
                }
                engine.preloadManager.preload()
                // Only LEGACY-type apps get the soft-keyboard adjuster; its flag is true only when
                // the window's navigationStyle is exactly "custom".
                if (MiniAppType.LEGACY.value == app.engine!!.config!!.type) {
                    SoftKeyboardAdjuster.attach(
                        gui.hostActivity,
                        app.engine!!.config!!.global.window.navigationStyle == "custom"
                    )
                }
                // Keyed by the host activity's class name, the same string used for the pool slot
                // and the "time" preference keys.
                ActivityAppRegistry.register(gui.hostActivity.javaClass.name, app)
                engine.stopLoader()
                // Both branches fire the "<appId>_start" key with a success code, which reaches
                // any callback that startWithPage registered.
                if (gui.hostActivity is MaBaseActivity) {
                    CallbackUtil.dispatchCallback(
                        gui.hostActivity as MaBaseActivity,
                        app.appId + "_start",
                        CallbackInfo(CallbackCodeEnum.SUCCESS.value, "macle app start success"),
                        true
                    )
                } else {
                    SdkInstanceHolder.getCurrentInstance().invokeCallback(
                        app.appId + "_start",
                        CallbackInfo(CallbackCodeEnum.SUCCESS.value, "macle app start success"),
                        true
                    )
                }
            } catch (mnfe: FileNotFoundException) {
                // Only FileNotFoundException is caught here; any other exception from engine setup
                // goes up to the UI-thread runnable.
                if (gui.hostActivity is MaBaseActivity) {
                    (gui.hostActivity as MaBaseActivity).openFail()
                } else {
                    Log.e(TAG, "startInGui end FileNotFoundException")
                }
                return
            }

        }

    }

    init {
        // When no instance is given and this is not an experience open, the latest stored instance
        // for the app id is used; if none is stored, the instanceId becomes "".
        if (TextUtils.isEmpty(appInfo.instanceId) && !appInfo.isExperience) {
            val latestInstance: String? = AppDiskStore.getLatestInstanceId(appInfo.id)
            appInfo.instanceId = if (latestInstance == null) {
                ""
            } else {
                latestInstance!!
            }
        }
        Log.d(TAG, "appInstanceId = ${appInfo.instanceId}")
        // Must come after instanceId is settled, because newStoreKey reads it.
        this.diskDir = AppDiskStore.ensureInstancePath(newStoreKey())
        Log.d(TAG, "path = ${this.diskDir}")
        this.openType = openType
    }

    /**
     * Returns the key with the smallest Long value among entries whose activity is currently
     * bound; non-Long values are ignored. For example, {A=100, B=50}, both bound, returns "B".
     * Because the comparison is strict, the first key seen wins a tie. Returns "" when nothing
     * qualifies.
     */
    fun findOldestKey(sp: SharedPreferences): String {
        var oldKey = ""
        var oldValue = Long.MAX_VALUE
        for ((key, value) in sp.all) {
            if (ActivityPool.isActivityBound(key)) {
                if (value is Long) {
                    if (oldValue > value) {
                        oldValue = value
                        oldKey = key
                    }
                }
            }
        }
        return oldKey
    }

    override val diskPath: String
        get() {
            return diskDir.toString()
        }

    /**
     * The event handler both downloads and unzips into diskDir; no signature is checked on this
     * path.
     */
    override fun download(appUrl: String): MacleResult {
        downloading = true
        val ret: MacleResult = SdkInstanceHolder.getCurrentInstance().getEventHandler()
            .onDownloadAndUnzip(appUrl, diskDir.path())
        ret.isSuccess()
        return ret
    }

    /**
     * Here the handler only downloads, and the zip is expected in diskDir under the last URL
     * segment: ".../v1/app.zip" becomes diskDir/app.zip.
     */
    override fun download(appUrl: String, publicKey: String?, signature: String?): MacleResult {
        downloading = true
        val ret: MacleResult = SdkInstanceHolder.getCurrentInstance().getEventHandler()
            .onDownload(appUrl, diskDir.path())
        if (!ret.isSuccess()) {
            Log.e(TAG, "下载失败")
            return ret
        }
        val zipFile: File = diskDir.child(appUrl.substringAfterLast("/")).toFile()
        // With signature checking off, the zip is unzipped unverified and the unzip result is
        // returned as is.
        if (!SdkInstanceHolder.getCurrentInstance().isSignCheckEnabled()) {
            Log.e(TAG, "sign switch is closed, return")
            return unzipFile(zipFile)
        }
        // The file digest is checked against the signature and public key. On a match, a
        // successful unzip is replaced by a "sign verify success" result, while a failed unzip
        // returns its own result. On a mismatch, the zip is deleted and
        // MINI_PROGRAM_SIGN_CHECK_FAIL is returned.
        val digest: String = Digests.fileDigest(zipFile)
        return if (RsaSignVerifier.verifySign(digest, signature, publicKey)) {
            val unzipRet: MacleResult = unzipFile(zipFile)
            if (unzipRet.isSuccess()) {
                CallbackResult(
                    CallbackCodeEnum.SUCCESS.value,
                    true,
                    "package sign verify success."
                )
            } else {
                unzipRet
            }
        } else {
            zipFile.delete()
            CallbackResult(
                CallbackCodeEnum.MINI_PROGRAM_SIGN_CHECK_FAIL.value,
                false,
                "package sign verify failed."
            )
        }
    }

    /**
     * The overloads fill in defaults: pageUrl "", an empty pageSetting and a null callback. All of
     * them end in the four-argument startWithPage.
     */
    override fun start(oriActivity: Activity) {
        start(oriActivity, null)
    }

    override fun start(oriActivity: Activity, callback: MacleCallback<CallbackInfo>?) {
        startWithPage(oriActivity, "", callback)
    }

    override fun startWithPage(oriActivity: Activity, pageUrl: String) {
        startWithPage(oriActivity, pageUrl, JSONObject(), null)
    }

    override fun startWithPage(
        oriActivity: Activity,
        pageUrl: String,
        callback: MacleCallback<CallbackInfo>?
    ) {
        startWithPage(oriActivity, pageUrl, JSONObject(), callback)
    }

    override fun startWithPage(
        oriActivity: Activity,
        pageUrl: String,
        pageSetting: JSONObject
    ) {
        this.startWithPage(oriActivity, pageUrl, pageSetting, null)
    }

    /**
     * Looks for a running process named "<app process>:<suffix>". startWithPage passes the chosen
     * activity class's simple name as the suffix. A null process list counts as not running.
     */
    fun isProcessRunning(activity: Activity, processSuffix: String): Boolean {
        val processName: String = activity.getApplicationInfo().processName + ":" + processSuffix
        val activityManager: ActivityManager =
            activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcesses: MutableList<ActivityManager.RunningAppProcessInfo>? =
            activityManager.getRunningAppProcesses()
        if (runningAppProcesses == null) {
            return false
        }
        for (processInfo in runningAppProcesses) {
            if (processName == processInfo.processName) {
                return true
            }
        }
        return false
    }

    /**
     * Hands the event to the running engine, if there is one.
     */
    fun dispatchToEngine(activity: Activity, event: AppEvent) {
        // Reads the field once so that the null check and the dispatch use the same engine.
        val currentEngine = engine
        if (currentEngine != null) {
            event.dispatch(activity, currentEngine)
        } else {
            Log.e(TAG, "engine is null, return")
        }
    }

    override fun startWithPage(
        oriActivity: Activity, pageUrl: String, pageSetting: JSONObject,
        callback: MacleCallback<CallbackInfo>?
    ) {
        // First reuses a slot already acquired for this appId. If there is none, it finishes and
        // releases the oldest bound activity recorded in "time" and then asks for an idle slot.
        var activityClass: Class<out MaBaseActivity>? = ActivityPool.acquireActivity(appId)
        if (activityClass == null) {
            // MODE_MULTI_PROCESS asks Android to reload the file, so timestamps written by other
            // processes are seen.
            val sp: SharedPreferences = oriActivity.getSharedPreferences("time", Context.MODE_MULTI_PROCESS)
            val oldestActivity: String = findOldestKey(sp)
            if (oldestActivity.isNotEmpty()) {
                ServiceHelper.getSender()!!.finishActivity(oldestActivity)
                ActivityPool.releaseActivity(oldestActivity)
            }
            activityClass = ActivityPool.findIdleActivity(appId)
        }
        // Even after eviction, no slot may be free. In that case the user gets a toast and nothing
        // is bound, started or registered, so the callback is never called.
        if (activityClass == null) {
            Toast.makeText(
                oriActivity, oriActivity.getString(R.string.upperLimitOfMiniPrograms),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        Log.d(
            TAG,
            "macle app [" + this.appInfo.name + "] will start on activity: " + activityClass.name
        )
        val latestProcessName: String = activityClass.simpleName
        val isProcessExist: Boolean = isProcessRunning(oriActivity, latestProcessName)

        val activityClassName: String = activityClass.name
        // The slot is bound and the visit recorded before the Intent is built, so getVisitId below
        // returns this visit's id.
        ActivityPool.bindActivity(activityClassName, this.appId)
        AppVisitRegistry.registerVisit(this.appId)

        val perform = PerformanceTracker.recordAppStartup(this.appId, this.appInfo.version)
        val intent = Intent(oriActivity, activityClass)
        intent.putExtra("macleAppInfo", this.appInfo)
        intent.putExtra("isProcessExist", isProcessExist)
        intent.putExtra("activityClassName", activityClass.name)
        intent.putExtra("hostActivityClassName", oriActivity.javaClass.name)
        intent.putExtra(
            "eventHandler",
            SdkInstanceHolder.getCurrentInstance().getEventHandler().javaClass.name
        )
        intent.putExtra("settings", SdkInstanceHolder.getCurrentInstance().settings())
        intent.putExtra("pageUrl", PagePathResolver.resolvePagePath(pageUrl))
        // Defaults used when pageSetting lacks a key: showHomeButton true, canBackToHome false,
        // pageParams "", and true for showRating, showRefreshing, enableAccessToAppletDetail and
        // needCheckWhiteList.
        intent.putExtra("showHomeButton", pageSetting.optBoolean("showHomeButton", true))
        intent.putExtra("canBackToHome", pageSetting.optBoolean("canBackToHome", false))
        intent.putExtra("pageParams", pageSetting.optString("pageParams", ""))
        intent.putExtra("openType", this.openType)
        intent.putExtra("qrcodeType", this.appInfo.qrCodeType)
        intent.putExtra("visitId", AppVisitRegistry.getVisitId(this.appId))
        intent.putExtra("startTimestamp", perform.startupTime)
        intent.putExtra("showRating", pageSetting.optBoolean("showRating", true))
        intent.putExtra("showRefreshing", pageSetting.optBoolean("showRefreshing", true))
        intent.putExtra(
            "enableAccessToAppletDetail",
            pageSetting.optBoolean("enableAccessToAppletDetail", true)
        )
        intent.putExtra("needCheckWhiteList", pageSetting.optBoolean("needCheckWhiteList", true))
        oriActivity.startActivity(intent)
        // The callback is registered under the same "<appId>_start" key that launchEngine fires.
        if (callback != null) {
            SdkInstanceHolder.getCurrentInstance()
                .registerCallback(this.appId + "_start", callback)
        }
    }

    /**
     * The setter changes only appInfo.id. diskDir is not rebuilt until one of the methods that
     * reassign it runs.
     */
    override var appId: String
        get() {
            return appInfo.id
        }
        set(id: String) {
            appInfo.id = id;
        }

    override var appInstanceId: String
        get() {
            return appInfo.instanceId
        }
        set(instanceId: String) {
            appInfo.instanceId = instanceId;
        }


    val appName: String
        get() {
            return appInfo.name
        }

    override val appVersion: String
        get() {
            return appInfo.version
        }

    /**
     * Applies the remote mini app info; with [updateInstance] the instance, disk dir,
     * version and package url are switched as well.
     */
    fun applyRemoteInfo(rsMiniAppInfo : RsMiniAppInfo, updateInstance: Boolean) {
        if (updateInstance) {
            // If the remote info has no main package or version id, the current instance is kept;
            // the package url falls back the same way.
            appInfo.instanceId = rsMiniAppInfo.mainPackage?.mappVersionId ?: appInfo.instanceId
            diskDir = AppDiskStore.ensureInstancePath(newStoreKey())
            appInfo.version = rsMiniAppInfo.version
            appInfo.packageUrl = rsMiniAppInfo.mainPackage?.url ?: appInfo.packageUrl
        }
        // Name, logo and rating are updated whether or not updateInstance is set.
        appInfo.name = rsMiniAppInfo.appName
        appInfo.logo = rsMiniAppInfo.appLogo
        appInfo.rating = rsMiniAppInfo.rating
    }

    /**
     * This triple of id, instanceId and version is what AppDiskStore uses to locate the instance
     * directory.
     */
    fun newStoreKey(): AppInstance {
        return AppInstance(appInfo.id, appInfo.instanceId, appInfo.version)
    }


    val appStatus: String
        get() {
            return appInfo.status
        }

    val appPackageUrl: String
        get() {
            return appInfo.packageUrl
        }

    val appSign: String
        get() {
            return appInfo.sign
        }

    val appQrCodeType: String
        get() {
            return appInfo.qrCodeType
        }

    val appLogo: String
        get() {
            return appInfo.logo
        }

    /**
     * Only a failure is reported, as an app start result. On success the result is just returned.
     */
    override fun addFramework(): MacleResult {
        val ret = AppDiskStore.installFramework(this.diskDir)
        if (!ret.isSuccess()) {
            val errorCode: Int = ret.errorCode()
            val infoText: String = ret.info()
            CallbackUtil.reportAppStartResult(this.appId, errorCode, infoText, ret.isSuccess())
        }
        return ret
    }

    /**
     * A null latest instance leaves both the instanceId and diskDir unchanged. Returns this so
     * calls can be chained.
     */
    fun refreshInstanceId(): MacleAppImpl {
        val instanceId: String? = AppDiskStore.getLatestInstanceId(this.appId)
        if (instanceId != null) {
            this.appInfo.instanceId = instanceId
            this.diskDir = AppDiskStore.ensureInstancePath(this.newStoreKey())
        }
        return this
    }

    fun getDiskDir(): AppFileDir {
        Log.d(TAG, "getPath = ${this.diskDir}")
        return diskDir
    }

    /**
     * Set by both download overloads and not reset in this class, so every later launchEngine call
     * on this object clears the package cache.
     */
    var downloading = false


    override fun startInGui(gui: MacleGui) {
        // A missing "framework" child triggers installation. If installation fails, a toast shows
        // the error and the engine is never launched.
        if (!this.diskDir.child("framework").exists()) {
            val ret: MacleResult = this.addFramework()
            if (!ret.isSuccess()) {
                val failToCopyFramework: String = gui.getHostActivity().getString(R.string.failToCopyFramework)
                val tip: String = failToCopyFramework + ":" + ret.info()
                Toast.makeText(
                    gui.getHostActivity(), tip,
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        }
        // Engine creation is posted to the host activity's UI thread, so it runs after startInGui
        // has returned.
        gui.getHostActivity().runOnUiThread(
            Runnable {
                MacleAppImpl.launchEngine(this, gui)
            }
        )
    }

    @Throws(RemoteException::class)
    override fun stopApp(activityClass: Class<out Activity>) {
        // The activity is finished only when a sender exists, but its pool slot is released either
        // way.
        val sender = ServiceHelper.getSender()
        sender?.finishActivity(activityClass.name)
        ActivityPool.releaseActivity(activityClass.name)
    }
}
