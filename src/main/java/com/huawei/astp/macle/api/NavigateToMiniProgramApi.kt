/*
 * Implements the navigateToMiniProgram command, which opens another mini program after the user
 * agrees. simpleInvoke checks the arguments and then asks for the latest version of the target app
 * on a new thread. On success it switches to the host activity's UI thread, where
 * navigateAfterQuery checks the navigation permission scope and showConfirmDialog asks the user.
 * On confirmation the app starts either in-process through MacleClient or through
 * MacleInvokeActivity with an activity result, depending on the SDK's multi-process setting. The
 * failures handled here are reported through callback.fail with an errMsg prefixed by the API
 * name.
 */
package com.huawei.astp.macle.api

import android.app.Activity
import android.content.Intent
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.huawei.astp.macle.R
import com.huawei.astp.macle.listener.ListenerRegistry
import com.huawei.astp.macle.listener.ResultListener
import com.huawei.astp.macle.model.CallbackCodeEnum
import com.huawei.astp.macle.model.CallbackInfo
import com.huawei.astp.macle.model.MiniAppResponseInfo
import com.huawei.astp.macle.model.RsMiniAppInfo
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.sdk.MacleRequest
import com.huawei.astp.macle.sdk.MacleSdk
import com.huawei.astp.macle.sdk.v2.MacleClient
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.ui.BaseActivity
import com.huawei.astp.macle.ui.MacleInvokeActivity
import com.huawei.astp.macle.util.MacleApiRequests
import kotlin.concurrent.thread
import org.json.JSONObject

@MacleNativeApiName("navigateToMiniProgram")
object NavigateToMiniProgramApi : MacleNativeApi {
    /**
     * Prefix for each errMsg in this object and the log tag; it matches the name in the
     * annotation.
     */
    const val apiName = "navigateToMiniProgram"

    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        val appId = params.optString("appId", "")
        // An absent or empty appId fails at once, before any thread is started.
        if (appId.isEmpty()) {
            callback.fail(
                JSONObject().put("errMsg", "$apiName fail, the appId in param is empty.")
            )
            return
        }

        val path = params.optString("path", "")
        val query = params.optString("params", "")
        // A query needs a page to attach to. A path alone is accepted, and so is neither, which
        // makes buildPageUrl yield an empty pageUrl.
        if (path.isEmpty() && query.isNotEmpty()) {
            callback.fail(JSONObject().put("errMsg", "$apiName fail, there is params but no path."))
            return
        }

        // The version lookup is started on a new background thread so the caller is not blocked by
        // the network request.
        thread {
            // get appInfo
            MacleApiRequests.requestLatestVersion(appId, object : MacleRequest.Callback {
                override fun onFail(code: Int, errorMsg: String) {
                    callback.fail(JSONObject().put("errMsg", "$apiName fail, query the mini app fail."))
                }

                override fun onSuccess(response: String) {
                    // The reply's "data" field is read as a JSON string and then parsed by Gson
                    // into MiniAppResponseInfo, whose own data field holds the app info. Either
                    // one missing counts as a failed query.
                    val rspData = JSONObject(response).optString("data", "")
                    if (rspData.isEmpty()) {
                        callback.fail(JSONObject().put("errMsg", "$apiName fail, query the mini app fail."))
                        return
                    }

                    val rsResultInfo = Gson().fromJson(rspData, MiniAppResponseInfo::class.java)
                    if (rsResultInfo.data == null) {
                        callback.fail(JSONObject().put("errMsg", "$apiName fail, query the mini app fail."))
                        return
                    }

                    Log.i(apiName, "query appInfo success")
                    val appInfo = rsResultInfo
                    // The permission check and the AlertDialog run on the UI thread, as Android
                    // dialogs require.
                    context.macleGui.hostActivity.runOnUiThread {
                        navigateAfterQuery(context, appInfo, path, query, callback)
                    }
                }
            })
        }
    }

    private fun navigateAfterQuery(
        context: MacleNativeApiContext,
        rspObj: MiniAppResponseInfo,
        path: String,
        query: String,
        callback: MacleJsCallback
    ) {
        // Non-null here, because onSuccess returned early when data was null.
        val appInfo = rspObj.data!!
        // check if has user consent for this auth
        MacleSdk.checkPermissionAuth(
            context.macleGui.hostActivity,
            "scope.navigate.to.mini.app",
            object : MacleCallback<JSONObject> {
                // Refused or failed consent ends the call without showing the dialog.
                override fun onFail(result: JSONObject?) {
                    callback.fail(
                        JSONObject().put("errMsg", "$apiName fail, user does not allow open other mini-programs authority")
                    )
                }

                override fun onSuccess(result: JSONObject?) {
                    showConfirmDialog(context, appInfo, path, query, callback)
                }
            })
    }

    /**
     * 显示弹窗，展示提示信息
     * @param context 获取当前活动的上下文
     * @param appInfo 小程序信息
     */
    private fun showConfirmDialog(
        context: MacleNativeApiContext,
        appInfo: RsMiniAppInfo,
        path: String,
        query: String,
        callback: MacleJsCallback
    ) {
        val activity = context.macleGui.hostActivity
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(activity.getString(R.string.macle_navigation_confirm_info, appInfo.appName))
        builder.setPositiveButton(R.string.confirm) { _, _ ->
            if (!SdkInstanceHolder.getCurrentInstance().settings().useMultiProcess) {
                startMiniProgram(context, appInfo, path, query, callback)
            } else {
                launchMiniProgramActivity(activity, appInfo, path, query, callback)
            }
        }
        // The cancel button and the back key answer alike.
        val cancelled = {
            callback.fail(
                JSONObject().put("errMsg", "$apiName fail, because the user cancels.")
            )
        }
        builder.setNegativeButton(R.string.cancel_btn) { _, _ -> cancelled() }
        builder.setOnCancelListener { cancelled() }

        val dialog = builder.create()
        dialog.show()
    }

    private fun startMiniProgram(
        context: MacleNativeApiContext,
        appInfo: RsMiniAppInfo,
        path: String,
        query: String,
        callback: MacleJsCallback
    ) {
        // startOption is {"pageUrl": ...}, built the same way as the extra passed on the
        // multi-process path.
        val startOption = buildPageUrl(path, query)
        MacleClient.startApplet(
            context.macleGui.hostActivity, appInfo, startOption,
            object : MacleCallback<CallbackInfo> {
                override fun onFail(callbackInfo: CallbackInfo?) {
                    var errMsg = "$apiName fail, start mini app fail."
                    // A null callbackInfo gives a null code, and so the generic message.
                    val code = callbackInfo?.code
                    // Only the two download-related codes get the download message; any other code
                    // keeps the generic start failure.
                    if (code == CallbackCodeEnum.MINI_PROGRAM_DOWNLOAD_FAILED.value ||
                        code == CallbackCodeEnum.MINI_PROGRAM_DOWNLOAD_URL_EMPTY.value) {
                        errMsg = "$apiName fail, download the mini fail."
                    }
                    callback.fail(JSONObject().put("errMsg", errMsg))
                }

                override fun onSuccess(callbackInfo: CallbackInfo?) {
                    callback.success(JSONObject().put("errMsg", "$apiName ok"))
                }
            })
    }

    private fun launchMiniProgramActivity(
        activity: Activity,
        appInfo: RsMiniAppInfo,
        path: String,
        query: String,
        callback: MacleJsCallback
    ) {
        // The listener lives in a shared registry, so it unregisters itself on the first result it
        // receives.
        val resultListener = object : ResultListener {
            override fun onResult(result: ActivityResult) {
                ListenerRegistry.removeResultListener(this)
                val callbackCode = result.resultCode
                // A result code of 0 is taken as success. Non-zero codes are matched against the
                // same download codes as on the in-process path.
                if (callbackCode == 0) {
                    callback.success(JSONObject().put("errMsg", "$apiName ok"))
                } else {
                    var errMsg = "$apiName fail, start mini app fail."
                    if (callbackCode == CallbackCodeEnum.MINI_PROGRAM_DOWNLOAD_FAILED.value ||
                        callbackCode == CallbackCodeEnum.MINI_PROGRAM_DOWNLOAD_URL_EMPTY.value) {
                        errMsg = "$apiName fail, download the mini fail."
                    }
                    callback.fail(JSONObject().put("errMsg", errMsg))
                }
            }
        }
        // Registered before launch so that a result cannot arrive with no listener in place.
        ListenerRegistry.addResultListener(resultListener)

        val intent = Intent(activity, MacleInvokeActivity::class.java)
        // Restricts the intent to this app's own package.
        intent.setPackage(activity.packageName)
        intent.putExtra("appInfo", appInfo)
        // Passed as a JSON string such as {"pageUrl":"pages/a?x=1"}.
        intent.putExtra("params", buildPageUrl(path, query).toString())
        // Only BaseActivity has the multiStartMiniProgram launcher. For any other host, the
        // listener registered above is removed again so it does not linger, and the call fails.
        if (activity is BaseActivity) {
            activity.multiStartMiniProgram.launch(intent)
        } else {
            ListenerRegistry.removeResultListener(resultListener)
            callback.fail(JSONObject().put("errMsg", "$apiName fail, start mini app fail."))
        }
    }

    private fun buildPageUrl(path: String, query: String): JSONObject {
        val pageObject = JSONObject()
        // Examples: path "pages/a" with query "x=1" gives "pages/a?x=1", and path "pages/a?y=2"
        // gives "pages/a?y=2&x=1". An empty query leaves the path unchanged. The query is appended
        // as given, without encoding.
        val pageUrl = if (path.isEmpty() || query.isEmpty()) {
            path
        } else {
            if (path.contains("?")) {
                "$path&${query}"
            } else {
                "$path?${query}"
            }
        }

        pageObject.put("pageUrl", pageUrl)
        return pageObject
    }
}
