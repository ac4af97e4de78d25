/*
 * Answers synchronous JSON commands from the mini-program layer and returns a string result, which
 * is empty on any failure. invokeSync passes the message to runWithTimeout, which runs
 * handleCommand on a new thread and waits at most TIMEOUT_MS. handleCommand reads the "command"
 * field and dispatches to system info, key-value storage in a per-app SharedPrefsStore, or launch
 * options. Storage and launch options both find the current app by looking up the host activity's
 * class name in ActivityAppRegistry. They get that activity from the native API context held by
 * ContextHolder.
 */
package com.huawei.astp.macle.api.sync

import android.content.Context
import android.util.Log
import com.huawei.astp.macle.api.GetSystemInfoApi
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.manager.ServiceConfigManager
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.store.SharedPrefsStore
import com.huawei.astp.macle.util.ContextHolder
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.jvm.internal.Ref
import org.json.JSONException
import org.json.JSONObject

/**
 * 同步接口处理类
 */
object SyncApiHandler {

    private const val LOG_TAG = "MacleSyncHandler"

    /**
     * The caller's thread blocks at most this long per command (5000 ms); after that the result is
     * an empty string.
     */
    private const val TIMEOUT_MS = 5000L

    /**
     * 同步调用
     *
     * @param message 入参字符串: {"command": "xxx",...}
     * @return 执行结果
     */
    fun invokeSync(message: String): String {
        return runWithTimeout(message)
    }

    /**
     * Storage is kept apart per app: the preference file name is "macle." plus the appId
     * registered for the host activity class, so apps with different appIds use different files.
     * Returns null when the activity has no registered app.
     */
    private fun getSpStore(context: MacleNativeApiContext): SharedPrefsStore? {
        val hostActivity: Context = context.macleGui.hostActivity
        val app = ActivityAppRegistry.getApp(hostActivity::class.java.name)
        if (app == null) {
            Log.e(LOG_TAG, "app is invalid")
            return null
        }
        return SharedPrefsStore(hostActivity.applicationContext, "macle." + app.appId)
    }

    private fun runWithTimeout(param: String) : String {
        var timeOutReason = ""
        // Shared with the worker thread. It starts as "", so a timeout, a thrown exception or a
        // command branch that returns "" all give an empty result.
        val result = Ref.ObjectRef<String>()
        result.element = ""
        val task = FutureTask {
            result.element = handleCommand(param)
        }
        try {
            Thread(task).start()
            // Blocks up to TIMEOUT_MS. Any exception from handleCommand other than JSONException
            // surfaces here as ExecutionException and lands in the generic catch.
            task[TIMEOUT_MS, TimeUnit.MILLISECONDS]
        } catch (e: TimeoutException) {
            timeOutReason = "timeout exception, interrupt"
        } catch (e: Exception) {
            timeOutReason = "exception occurred"
        }
        if (timeOutReason != "") {
            Log.e(LOG_TAG, timeOutReason)
            // Requests interruption of the worker thread once the caller has stopped waiting for
            // it.
            task.cancel(true)
        }
        return result.element
    }

    private fun handleCommand(param: String): String {
        try {
            // A malformed message throws JSONException, which is caught at the end, so bad input
            // yields "". A missing or empty command is rejected just below.
            val methodName = JSONObject(param).optString("command", "")
            if (methodName.isEmpty()) {
                Log.e(LOG_TAG, "method value invalid")
                return ""
            }
            val context = ContextHolder.instance.getNativeApiContext()
            if (context == null) {
                Log.e(LOG_TAG, "context is null, return")
                return ""
            }
            when (methodName) {
                "getSystemInfoSync" -> {
                    return GetSystemInfoApi.buildSystemInfo(context).toString()
                }
                "getStorageSync" -> {
                    val key = JSONObject(param).optString("key", "")
                    if (key.isEmpty()) {
                        Log.e(LOG_TAG, "key is invalid")
                        return ""
                    }
                    val spStore = getSpStore(context)
                    // The result is always wrapped as {"data": ...}; data is an empty string when
                    // the app has no store or when getObjectSync yields null.
                    return JSONObject().put("data", spStore?.getObjectSync(key) ?: "").toString()
                }
                "setStorageSync" -> {
                    val key = JSONObject(param).optString("key", "")
                    val value = JSONObject(param).opt("data")
                    val spStore = getSpStore(context)
                    if (key.isEmpty() || value == null || spStore == null) {
                        Log.e(LOG_TAG, "key or value or spStore is invalid")
                        return ""
                    }
                    // Only JSONObject or String values are stored, in setStorage's envelope
                    // {"data": value}. Numbers, booleans and arrays give "false".
                    val result = when (value) {
                        is JSONObject, is String -> spStore.putStringSync(key, JSONObject().put("data", value).toString())
                        else -> false
                    }
                    return result.toString()
                }
                "getLaunchOptionsSync" -> {
                    return getLaunchOptions()
                }
                else -> {
                    Log.e(LOG_TAG, "api is not implemented")
                }
            }
        } catch (e: JSONException) {
            Log.e(LOG_TAG, "parse param failed.")
        }
        return ""
    }

    private fun getLaunchOptions(): String {
        val context = ContextHolder.instance.getNativeApiContext()
        if (context == null) {
            Log.e(LOG_TAG, "context is null, return")
            return ""
        }
        val activityName = context.macleGui.hostActivity::class.java.name
        val app = ActivityAppRegistry.getApp(activityName)
        if (app == null) {
            Log.e(LOG_TAG, "app is invalid")
            return ""
        }
        val serviceConfig = ServiceConfigManager.getConfigInfos(app.appId, app.appInstanceId)

        return JSONObject().apply {
            put("serviceConfig", serviceConfig)
        }.toString()
    }
}
