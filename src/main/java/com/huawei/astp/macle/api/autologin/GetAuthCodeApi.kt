/*
 * Implements the getAuthCode call: it turns the JS scopes list into a permission request and, once
 * the scopes are granted, gets a login code from the host and exchanges it for the authCode
 * returned to JS. simpleInvoke resolves the app and engine, strips AUTH_BASE and hands the list to
 * the engine's PermissionManager with GetAuthCodeLoginCallback. A grant that carries scopeIds
 * leads to requestAuthCode, which calls the host event handler synchronously and then runs
 * fetchAuthCode on a new thread. GetAuthCodeRequestCallback turns the server reply into success or
 * fail. Refusals go through checkScopes and failUnauthorizedScopes to build the errMsg.
 */
package com.huawei.astp.macle.api.autologin

import android.text.TextUtils
import android.util.Log
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.permission.PermissionManager
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.sdk.MacleRequest
import com.huawei.astp.macle.store.MacleAppImpl
import com.huawei.astp.macle.util.JsonUtil
import com.huawei.astp.macle.util.MacleApiRequests
import org.json.JSONObject
import kotlin.concurrent.thread

@MacleNativeApiName("getAuthCode")
object GetAuthCodeApi : MacleNativeApi {
    private val logTag = "[API:getAuthCode]"

    /** 实现getAuthCode */
    override fun simpleInvoke(
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback,
    ) {
        val hostActivity = context.macleGui.hostActivity
        val app = ActivityAppRegistry.getApp(hostActivity.javaClass.getName())
        if (app == null) {
            Log.e(logTag, "getAppId get app error")
            callback.fail(JSONObject().put("errMsg", "getAuthCode: fail"))
            return
        }
        val currentEngine = app.engine
        if (currentEngine == null) {
            Log.e(logTag, "currentEngine is null")
            callback.fail(JSONObject().put("errMsg", "getAuthCode: fail"))
            return
        }
        val pm = currentEngine.permissionManager
        // A missing scopes key fails at once; an empty array still goes on to the permission
        // request.
        if (!params.has("scopes")) {
            callback.fail(JSONObject().put("errMsg", "getAuthCode: fail, scopes is needed"))
            return
        }
        val jsonArray = params.getJSONArray("scopes")
        val list: ArrayList<String> = ArrayList()
        for (i in 0 until jsonArray.length()) {
            // Each element is stored in its string form, so non-string entries are kept as text.
            list.add(jsonArray[i].toString())
        }
        if (list.contains("AUTH_BASE")) {
            // AUTH_BASE is not requested; ArrayList.remove drops only the first matching entry.
            list.remove("AUTH_BASE")
        }
        checkPermission(pm, list, callback, context, app)
    }

    /** 获取登录凭证authcode鉴权 */
    internal fun checkPermission(
        pm: PermissionManager,
        list: ArrayList<String>,
        callback: MacleJsCallback,
        context: MacleNativeApiContext,
        app: MacleAppImpl,
    ) {
        val hostActivity = context.macleGui.hostActivity
        pm.requestScopesInActivity(
            list,
            GetAuthCodeLoginCallback(callback, context, app),
            hostActivity,
        )
    }

    internal class GetAuthCodeLoginCallback(
        private val callback: MacleJsCallback,
        private val context: MacleNativeApiContext,
        private val app: MacleAppImpl,
    ) : MacleCallback<JSONObject> {
        override fun onSuccess(data: JSONObject?) {
            // A grant without scopeIds is treated as no permission rather than as success.
            if (data != null && data.has("scopeIds")) {
                requestAuthCode(data, context, app, callback)
            } else {
                callback.fail(JSONObject().put("errMsg", "autoLogin: fail, has no permission"))
            }
        }

        override fun onFail(data: JSONObject?) {
            return checkScopes(data, callback)
        }
    }

    internal fun checkScopes(data: JSONObject?, callback: MacleJsCallback) {
        // Null data, or data with neither scopeIds nor scopeId, gives the generic no-permission
        // error.
        if (data == null ||
            (!data.has("scopeIds") &&
                    !data.has("scopeId"))
        ) {
            callback.fail(
                JSONObject().put(
                    "errMsg",
                    "getAuthCode: fail, has no permission",
                ),
            )
            return
        }
        // scopeId is checked first, so when both keys are present the illegal-scope message wins.
        if (data.has("scopeId")) {
            val scope = data.optString("scopeId")
            callback.fail(
                JSONObject().put(
                    "errMsg",
                    "getAuthCode: fail, input param scope: $scope illegal",
                ),
            )
            return
        }
        val jsonArray = data.getJSONArray("scopeIds")
        val unauthorizedScopes: HashSet<String> = HashSet()
        for (i in 0 until jsonArray.length()) {
            // AUTH_BASE is left out of the refused set, and the HashSet collapses duplicates, e.g.
            // [AUTH_BASE, AUTH_USER, AUTH_USER] becomes {AUTH_USER}.
            if (jsonArray[i] != "AUTH_BASE") {
                unauthorizedScopes.add(jsonArray[i].toString())
            }
        }
        failUnauthorizedScopes(unauthorizedScopes, callback)
    }

    internal fun failUnauthorizedScopes(unauthorizedScopes: HashSet<String>, callback: MacleJsCallback) {
        // An empty set means only AUTH_BASE, or nothing, was refused, and this is reported as the
        // user declining login authority.
        if (unauthorizedScopes.isEmpty()) {
            val errMsg = "getAuthCode: fail, unauthorized, " +
                "user does not allow login authority"
            callback.fail(JSONObject().put("errMsg", errMsg))
            return
        }
        val errMsg = "getAuthCode: fail, " +
            "${unauthorizedScopes.joinToString(", ")} has no permission"
        callback.fail(JSONObject().put("errMsg", errMsg))
    }

    class GetAuthCodeRequestCallback(
        private val callback: MacleJsCallback,
    ) : MacleRequest.Callback {
        override fun onSuccess(response: String) {
            // The reply's data field holds a JSON object encoded as a string, e.g.
            // {"data":"{\"responseCode\":0,\"content\":\"abc\"}"} yields authCode abc.
            val content = JSONObject(JSONObject(response).optString("data", ""))
            // optInt yields 0 when responseCode is absent, so such replies take the success branch
            // and then depend on content being present.
            val responseCode = content.optInt("responseCode")
            if (responseCode != 0) {
                val responseMessage = content.optString("responseMessage")
                val errMsg = "getAuthCode: fail, $responseMessage"
                callback.fail(JSONObject().put("errMsg", errMsg))
            } else {
                val authCode = content.optString("content")
                // On a zero code, an empty content string still fails.
                if (TextUtils.isEmpty(authCode)) {
                    callback.fail(JSONObject().put("errMsg", "getAuthCode: fail"))
                    return
                }
                callback.success(
                    JSONObject()
                        .put("errMsg", "getAuthCode: ok")
                        .put("authCode", authCode),
                )
            }
        }

        override fun onFail(errorCode: Int, errorMessage: String) {
            // The request's error code and message are not passed on to JS.
            callback.fail(JSONObject().put("errMsg", "getAuthCode: fail"))
        }
    }

    internal fun requestAuthCode(
        params: JSONObject,
        context: MacleNativeApiContext,
        app: MacleAppImpl,
        callback: MacleJsCallback,
    ) {
        // The granted scopeIds and the app info serialized by Gson go to the host event handler,
        // and the code it returns is later sent with the app id and app instance id.
        val jsonArray = params.getJSONArray("scopeIds")
        // getAuthCode逻辑是先调用hostApp的getAuthCode，再发起一次authcode指导接口调用
        val authCode = context.env.eventHandler.getAuthCode(
            JsonUtil.getGson().toJson(app.appInfo),
            jsonArray,
        )
        // TextUtils.isEmpty treats both null and an empty code as failure, so the call ends before
        // any request is started.
        if (TextUtils.isEmpty(authCode)) {
            callback.fail(
                JSONObject().put("errMsg", "getAuthCode: fail, get authCode fail"),
            )
            return
        }
        // The request is started on a new thread so the invoking thread returns without waiting
        // for it; the result arrives through GetAuthCodeRequestCallback.
        thread {
            fetchAuthCode(app, authCode, callback)
        }
    }

    internal fun fetchAuthCode(app: MacleAppImpl, authCode: String, callback: MacleJsCallback) {
        MacleApiRequests.requestAuthCode(
            app.appId,
            app.appInstanceId,
            authCode,
            GetAuthCodeRequestCallback(callback),
        )
    }
}
