/*
 * Handles the authorize call. It reads the requested scope from the params, asks the SDK to check
 * that permission for the host activity, and maps the outcome back to script as an allow or deny
 * message.
 */
package com.huawei.astp.macle.api

import android.text.TextUtils
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.sdk.MacleSdk
import org.json.JSONException
import org.json.JSONObject

@MacleNativeApiName("authorize")
object AuthorizeApi : MacleNativeApi {
    @Throws(JSONException::class)
    override fun simpleInvoke(
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback
    ) {
        // getString throws JSONException when "scope" is absent, and that exception leaves the
        // method as declared. A present but empty value is reported through callback.fail instead.
        val scopeId = params.getString("scope")
        if (TextUtils.isEmpty(scopeId)) {
            callback.fail(JSONObject().put("errMsg", "param invalid. return"))
            return
        }
        MacleSdk.checkPermissionAuth(
            context.macleGui.hostActivity,
            scopeId,
            AuthorizeCallback(callback)
        )
    }

    /**
     * Adapts the SDK's permission result to the script callback. The result object passed in is
     * ignored, and only a fixed allow or deny message is sent.
     */
    private class AuthorizeCallback(private val callback: MacleJsCallback) :
        MacleCallback<JSONObject> {
        override fun onFail(result: JSONObject?) {
            callback.fail(JSONObject().put("errMsg", "permission authorize deny"))
        }

        override fun onSuccess(result: JSONObject?) {
            callback.success(JSONObject().put("errMsg", "permission authorize allow"))
        }
    }
}
