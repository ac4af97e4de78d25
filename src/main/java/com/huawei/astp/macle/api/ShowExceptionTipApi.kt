/*
 * Shows the msg parameter as a toast through the host activity's showToast, but only when that
 * host is an MaBaseActivity. Both success and failure answer with an errMsg prefixed "showToast:
 * ", followed by a localized result. A missing msg fails with the titleEmpty reason.
 */
package com.huawei.astp.macle.api

import com.huawei.astp.macle.R
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.ui.MaBaseActivity
import org.json.JSONObject

@MacleNativeApiName("showExceptionTip")
object ShowExceptionTipApi : MacleNativeApi {
    override fun simpleInvoke(
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback
    ) {
        val jsMsg = JSONObject();
        val activity = context.macleGui.hostActivity
        // Only the key's presence is checked, so an empty string is still shown.
        if (params.has("msg")) {
            val title = params.getString("msg")
            if (activity is MaBaseActivity) {
                val hostActivity = activity as MaBaseActivity
                // The arguments after the title are fixed, so the JS caller cannot change how the
                // toast looks or how long it stays.
                hostActivity.showToast(title, "none", false, 2000, null)
                callback.success(
                    jsMsg.put(
                        "errMsg",
                        "showToast: " + activity.getString(
                            R.string.executeSuccess
                        )
                    )
                )
            } else {
                // A host that is not an MaBaseActivity fails without a reason suffix, and nothing
                // is displayed.
                callback.fail(
                    jsMsg.put(
                        "errMsg",
                        "showToast: " + activity.getString(R.string.executeFailed)
                    )
                )
            }
        } else {
            // Reached only when msg is absent. The failure message adds the titleEmpty reason.
            callback.fail(
                jsMsg.put(
                    "errMsg",
                    "showToast: " + activity.getString(R.string.executeFailed) + ", " + activity.getString(
                        R.string.titleEmpty
                    )
                )
            )
        }
    }
}
