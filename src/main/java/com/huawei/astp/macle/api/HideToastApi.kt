/*
 * Handles "hideToast" by calling hideToast on the host activity when it is a MaBaseActivity, then
 * reporting success. Any other activity type gets a fail callback and nothing is hidden.
 */
package com.huawei.astp.macle.api

import com.huawei.astp.macle.R
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.ui.MaBaseActivity
import org.json.JSONObject

@MacleNativeApiName("hideToast")
object HideToastApi : MacleNativeApi {

    override fun simpleInvoke(
        apiContext: MacleNativeApiContext,
        jsonParams: JSONObject,
        jsCallback: MacleJsCallback
    ) {
        val result = JSONObject()
        val activity = apiContext.macleGui.hostActivity
        if (activity !is MaBaseActivity) {
            jsCallback.fail(
                result.put(
                    "errMsg",
                    "hideToast: ${activity.getString(R.string.executeFailed)}"
                )
            )
            return
        }
        // The success callback is sent as soon as this call returns.
        activity.hideToast()
        jsCallback.success(
            result.put(
                "errMsg",
                "hideToast: ${activity.getString(R.string.executeSuccess)}"
            )
        )
    }
}
