/*
 * Logs an app start outcome under a key built from the app id and delivers it to the SDK callback:
 * through the activity's message sender in multi-process mode, otherwise directly on the SDK
 * instance.
 */
package com.huawei.astp.macle.util

import android.util.Log
import com.huawei.astp.macle.model.CallbackInfo
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.ui.MaBaseActivity

object CallbackUtil {
    fun reportStartResult(activity: MaBaseActivity, appId: String, code: Int, errMsg: String, ok: Boolean) {
        // For appId abc the key is abc_start; it serves as both the log tag and the callback key.
        val key = "${appId}_start"
        val info = CallbackInfo(code, errMsg)
        val infoStr = info.toString()
        if (ok) {
            Log.i(key, infoStr)
        } else {
            Log.e(key, infoStr)
        }
        dispatchCallback(activity, key, info, ok)
    }

    fun dispatchCallback(activity: MaBaseActivity, key: String, info: CallbackInfo, success: Boolean) {
        if (SdkInstanceHolder.getInstance().settings().getUseMultiProcess()) {
            // A null messageSender means nothing is sent.
            activity.messageSender?.callBackResult(key, info, success)
        } else {
            SdkInstanceHolder.getInstance().callBackResult(key, info, success)
        }
    }

    /**
     * With no activity there is no process check, so the result always goes straight to the SDK
     * instance.
     */
    fun reportAppStartResult(appId: String, code: Int, errMsg: String, ok: Boolean) {
        val key = "${appId}_start"
        val info = CallbackInfo(code, errMsg)
        val infoStr = info.toString()
        if (ok) {
            Log.i(key, infoStr)
        } else {
            Log.e(key, infoStr)
        }
        SdkInstanceHolder.getInstance().callBackResult(key, info, ok)
    }
}
