/*
 * Handles the gotoBrowser call by opening a URL in another app, but only after two checks. An
 * empty openUrl fails at once; otherwise the SDK checks the scope.goto.browser permission on the
 * host activity. Its callback either fails the call or shows a confirmation dialog. Confirming
 * fires an ACTION_VIEW intent, while the cancel button, back press and outside taps all end in the
 * same cancel failure.
 */
package com.huawei.astp.macle.api

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import com.huawei.astp.macle.R
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.sdk.MacleSdk
import org.json.JSONObject

/**
 * 跳转三方应用接口
 */
@MacleNativeApiName("gotoBrowser")
object GotoBrowserApi : MacleNativeApi {
    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        // optString returns an empty string when openUrl is missing, so a missing URL and an empty
        // one fail the same way, before any permission prompt.
        val openUrl = params.optString("openUrl")
        if (TextUtils.isEmpty(openUrl)) {
            callback.fail(JSONObject().put("errMsg", "gotoBrowser fail, openUrl empty"))
            return
        }

        MacleSdk.checkPermissionAuth(
            context.macleGui.hostActivity, "scope.goto.browser",
            GotoBrowserPermissionCallback(context, openUrl, callback)
        )
    }

    /**
     * Carries the URL and the JS callback across the asynchronous permission check, so the dialog
     * step can still answer the original call.
     */
    class GotoBrowserPermissionCallback(
        private val context: MacleNativeApiContext,
        private val openUrl: String,
        private val callback: MacleJsCallback
    ) : MacleCallback<JSONObject> {
        override fun onFail(result: JSONObject) {
            callback.fail(
                JSONObject().put(
                    "errMsg",
                    "gotoBrowser fail, user does not allow the authority to open another application"
                )
            )
        }

        override fun onSuccess(result: JSONObject) {
            showConfirmDialog(context, openUrl, callback)
        }
    }

    private fun showConfirmDialog(context: MacleNativeApiContext, openUrl: String, callback: MacleJsCallback) {
        //创建窗口对象的步骤
        val hostActivity = context.macleGui.hostActivity
        val builder = AlertDialog.Builder(hostActivity)
        //设置提示消息
        builder.setMessage(hostActivity.getString(R.string.macle_goto_browser_confirm_info))
        //设置一个确认按钮
        builder.setPositiveButton(R.string.confirm) { di, which ->
            openInBrowser(openUrl, hostActivity, callback, di, which)
        }
        //设置一个取消按钮
        builder.setNegativeButton(R.string.cancel_btn) { di, which ->
            cancelBrowserOpen(callback, di, which)
        }
        // Back press or an outside tap dismisses the dialog without a button click. Without this
        // listener the JS call would never be answered.
        builder.setOnCancelListener { di -> cancelBrowserOpen(callback, di, DialogInterface.BUTTON_NEGATIVE) }
        //用构造器构建一个窗口对象
        val dialog = builder.create()
        //显示
        dialog.show()
    }

    private fun openInBrowser(openUrl: String, activity: Activity, callback: MacleJsCallback, di: DialogInterface, which: Int) {
        // Uri.parse does no validation. If no installed activity handles the ACTION_VIEW intent,
        // startActivity throws ActivityNotFoundException and the call fails instead of succeeding.
        val uri = Uri.parse(openUrl)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            activity.startActivity(intent)
            callback.success(JSONObject().put("errMsg", "gotoBrowser ok"))
        } catch (e: ActivityNotFoundException) {
            callback.fail(JSONObject().put("errMsg", "gotoBrowser fail, activity not found"))
        }
    }

    private fun cancelBrowserOpen(callback: MacleJsCallback, di: DialogInterface, which: Int) {
        callback.fail(JSONObject().put("errMsg", "gotoBrowser fail, because the user cancels."))
    }
}
