/*
 * Implements getOpenUserInfo by requesting the AUTH_USER scope through the engine's
 * PermissionManager and, once it is granted, asking the host event handler for the user's info.
 * simpleInvoke resolves the app and engine for the host activity and always builds a one-element
 * scope list. GetOpenUserInfoLoginCallback sends a grant with scopeIds to fetchUserInfo and a
 * refusal to failNoPermission, which names the refused scopes in the errMsg.
 */
package com.huawei.astp.macle.api.autologin

import android.util.Log
import com.huawei.astp.macle.manager.ActivityAppRegistry
import com.huawei.astp.macle.permission.PermissionManager
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.store.MacleAppImpl
import com.huawei.astp.macle.util.JsonUtil
import org.json.JSONObject

@MacleNativeApiName("getOpenUserInfo")
object GetOpenUserInfoApi : MacleNativeApi {
    private val logTag = "[API:getOpenUserInfo]"

    /** 实现getOpenUserInfo */
    override fun simpleInvoke(
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback,
    ) {
        val hostActivity = context.macleGui.hostActivity
        // The app is looked up by the host activity's class name, so the registry must hold an
        // entry under that class name.
        val app = ActivityAppRegistry.getApp(hostActivity.javaClass.getName())
        if (app == null) {
            Log.e(logTag, "getAppId get app error")
            callback.fail(JSONObject().put("errMsg", "getOpenUserInfo: fail"))
            return
        }
        val currentEngine = app.engine
        if (currentEngine == null) {
            Log.e(logTag, "currentEngine is null")
            callback.fail(JSONObject().put("errMsg", "getOpenUserInfo: fail"))
            return
        }
        val pm = currentEngine.permissionManager
        val list: ArrayList<String> = ArrayList()
        // Only AUTH_USER is requested; no params from JS affect the scope list.
        list.add("AUTH_USER")
        checkPermission(pm, list, callback, context, app)
    }

    /** 获取用户信息的方法 */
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
            GetOpenUserInfoLoginCallback(callback, context, app),
            hostActivity,
        )
    }

    internal class GetOpenUserInfoLoginCallback(
        private val callback: MacleJsCallback,
        private val context: MacleNativeApiContext,
        private val app: MacleAppImpl,
    ) : MacleCallback<JSONObject> {
        override fun onSuccess(data: JSONObject?) {
            // A grant without scopeIds is reported as no permission.
            if (data != null && data.has("scopeIds")) {
                fetchUserInfo(data, callback, context, app)
            } else {
                callback.fail(
                    JSONObject().put(
                        "errMsg",
                        "getOpenUserInfo: fail, has no permission",
                    ),
                )
            }
        }

        override fun onFail(data: JSONObject?) {
            return failNoPermission(data, callback)
        }
    }

    internal fun failNoPermission(data: JSONObject?, callback: MacleJsCallback) {
        // Null data, or data lacking scopeIds, gives the generic no-permission error.
        if (data == null || !data.has("scopeIds")) {
            callback.fail(
                JSONObject().put(
                    "errMsg",
                    "getOpenUserInfo: fail, has no permission",
                ),
            )
            return
        }
        val jsonArray = data.getJSONArray("scopeIds")
        val unauthorizedScopes: HashSet<String> = HashSet()
        for (i in 0 until jsonArray.length()) {
            // AUTH_BASE is dropped from the list, and duplicates collapse in the HashSet.
            if (jsonArray[i] != "AUTH_BASE") {
                unauthorizedScopes.add(jsonArray[i].toString())
            }
        }
        // For example, refused scopeIds [AUTH_BASE, AUTH_USER] give "getOpenUserInfo: fail,
        // AUTH_USER has no permission".
        val errMsg = "getOpenUserInfo: fail, ${unauthorizedScopes.joinToString(", ")} has no permission"
        callback.fail(JSONObject().put("errMsg", errMsg))
    }

    internal fun fetchUserInfo(
        params: JSONObject,
        callback: MacleJsCallback,
        context: MacleNativeApiContext,
        app: MacleAppImpl,
    ) {
        val jsonArray = params.getJSONArray("scopeIds")
        for (i in 0 until jsonArray.length()) {
            // The host is queried only when the granted list contains AUTH_USER, and the whole
            // granted list is passed along with the Gson-serialized app info.
            if (jsonArray[i] == "AUTH_USER") {
                val appInfo = JsonUtil.getGson().toJson(app.appInfo)
                val userInfo =
                    context.env.eventHandler.getUserInfo(
                        appInfo,
                        jsonArray,
                    )
                // A null result from the host is reported as a plain fail.
                if (userInfo == null) {
                    callback.fail(
                        JSONObject().put("errMsg", "getOpenUserInfo: fail"),
                    )
                    return
                } else {
                    callback.success(
                        JSONObject()
                            .put("errMsg", "getOpenUserInfo: ok")
                            .put("userInfo", JsonUtil.getGson().toJson(userInfo)),
                    )
                }
            }
        }
    }
}
