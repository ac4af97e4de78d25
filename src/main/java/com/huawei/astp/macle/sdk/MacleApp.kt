package com.huawei.astp.macle.sdk

import android.app.Activity
import com.huawei.astp.macle.model.CallbackInfo
import org.json.JSONObject

/**
 * One mini app: its package on disk and how it is started and stopped.
 */
interface MacleApp {
    var appId: String
    var appInstanceId: String
    val appVersion: String
    val diskPath: String

    fun download(appUrl: String): MacleResult

    fun download(appUrl: String, publicKey: String?, signature: String?): MacleResult

    fun addFramework(): MacleResult

    fun start(oriActivity: Activity)

    fun start(oriActivity: Activity, callback: MacleCallback<CallbackInfo>?)

    fun startWithPage(oriActivity: Activity, pageUrl: String)

    fun startWithPage(oriActivity: Activity, pageUrl: String, callback: MacleCallback<CallbackInfo>?)

    fun startWithPage(oriActivity: Activity, pageUrl: String, pageSetting: JSONObject)

    fun startWithPage(
        oriActivity: Activity, pageUrl: String, pageSetting: JSONObject,
        callback: MacleCallback<CallbackInfo>?
    )

    fun startInGui(gui: MacleGui)

    /**
     * Closes the mini app running in the given activity class.
     */
    fun stopApp(activityClass: Class<out Activity>)
}
