/*
 * Ties a mini app to the process that hosts this activity. It sets up the SDK with the host's
 * event handler and settings, then initProcessProperty records a visit and a startup time for the
 * app. It also sets the recents-screen task description, using the mini app's name and either the
 * host's icon or a logo downloaded by Glide. The six nested activities are identical apart from
 * their TAG value.
 */
package com.huawei.astp.macle.ui

import android.app.ActivityManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import androidx.core.graphics.drawable.toBitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.huawei.astp.macle.log.performance.PerformanceTracker
import com.huawei.astp.macle.manager.AppVisitRegistry
import com.huawei.astp.macle.model.MacleAppInfo
import com.huawei.astp.macle.sdk.MacleEventHandler
import com.huawei.astp.macle.sdk.MacleSettings
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder

/**
 * 轻应用普通进程基类
 * 每一个轻应用都在一个Activity主界面上显示，每个Activity声明运行在一个多进程上
 * 主Activity继承该类
 */
open class MultiProcessBaseActivity : MaBaseActivity() {
    /**
     * Each nested subclass overrides TAG, so logging reports the concrete activity.
     */
    override var TAG = "[MultiProcessBaseActivity]"
    /**
     * 初始化SDK基础环境
     */
    override fun initMacleSdkEnvironment(
        eventHandler: MacleEventHandler,
        macleSettings: MacleSettings
    ) {
        SdkInstanceHolder.init(applicationContext, eventHandler, macleSettings)
    }

    /**
     * 初始化进程属性，主要包括进程绑定的轻应用属性信息、任务描述等
     */
    override fun initProcessProperty(macleAppInfo: MacleAppInfo) {
        val appName = macleAppInfo.name
        val appLogo = macleAppInfo.logo
        // A missing "visitId" extra is treated the same as an empty one, so both cases lead to
        // registering a new visit.
        val visitId = intent.getStringExtra("visitId") ?: ""

        // An empty id means no visit was handed over by the caller, so a new one is registered for
        // the app id. Otherwise the given id is stored against the app id.
        if (visitId.isEmpty()) {
            AppVisitRegistry.registerVisit(macleAppInfo.id)
        } else {
            AppVisitRegistry.putVisitId(macleAppInfo.id, visitId)
        }

        // 0 is both the default for an absent extra and the signal to record the startup at the
        // current time. A non-zero value is passed through as the caller's own start time.
        val startTimestamp = intent.getLongExtra("startTimestamp", 0L)
        if (startTimestamp == 0L) {
            PerformanceTracker.recordAppStartup(macleAppInfo.id, macleAppInfo.version)
        } else {
            PerformanceTracker.recordAppStartupAt(macleAppInfo.id, macleAppInfo.version, startTimestamp)
        }

        // TextUtils.isEmpty is true for both a null logo and an empty one, so either falls back to
        // the host icon.
        if (TextUtils.isEmpty(appLogo)) {
            // 采用默认图标
            setTaskDescription(
                ActivityManager.TaskDescription(
                    appName,
                    getAppIcon().toBitmap(
                        getAppIcon().minimumWidth,
                        getAppIcon().minimumHeight
                    )
                )
            )
        } else {
            // 网络图片
            setTaskDescription(ActivityManager.TaskDescription(appName))
            // The name-only description set just before keeps the recents entry labelled while the
            // logo downloads. If the download fails, that name-only description stays.
            // Glide.with(this) ties the request to this activity's lifecycle.
            Glide.with(this)
                .asBitmap()
                .load(appLogo)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        // Replaces the earlier description with one that carries the downloaded
                        // bitmap as its icon.
                        setTaskDescription(ActivityManager.TaskDescription(appName, resource))
                    }
                })
        }
    }

    //默认图标（样例宿主默认）
    private fun getAppIcon(): Drawable {
        // This is the host application's own icon, not the mini app's, and it is drawn at its
        // minimum size.
        return packageManager.getApplicationIcon(packageName) //获取应用程序图标
    }

    /*----------------------- 多进程 Activity 定义  -----------------------*/
    class MultiProcessActivity0 : MultiProcessBaseActivity() {
        override var TAG = "[MultiProcessActivity0]"
    }

    class MultiProcessActivity1 : MultiProcessBaseActivity() {
        override var TAG = "[MultiProcessActivity1]"
    }

    class MultiProcessActivity2 : MultiProcessBaseActivity() {
        override var TAG = "[MultiProcessActivity2]"
    }

    class MultiProcessActivity3 : MultiProcessBaseActivity() {
        override var TAG = "[MultiProcessActivity3]"
    }

    class MultiProcessActivity4 : MultiProcessBaseActivity() {
        override var TAG = "[MultiProcessActivity4]"
    }

    class MultiProcessActivity5 : MultiProcessBaseActivity() {
        override var TAG = "[MultiProcessActivity5]"
    }

}
