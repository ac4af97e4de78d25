/*
 * Under the name xm_showToast, shows the msg parameter as a toast through MaBaseActivity.showToast
 * with fixed options. It answers with a "showToast: " errMsg carrying a localized success or
 * failure text. It behaves line for line like ShowExceptionTipApi, so a change to one usually
 * needs the same change in the other.
 */
package com.huawei.astp.macle.api

import com.huawei.astp.macle.R
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.ui.MaBaseActivity
import org.json.JSONObject

@MacleNativeApiName("xm_showToast")
object XmShowToastApi : MacleNativeApi {
    override fun simpleInvoke(
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback
    ) {
        val jsMsg = JSONObject();
        val activity = context.macleGui.hostActivity
        // Presence of the key is the only check. An empty msg is passed on and reported as
        // success.
        if (params.has("msg")) {
            val title = params.getString("msg")
            if (activity is MaBaseActivity) {
                val hostActivity = activity as MaBaseActivity
                // The title is the only value taken from the caller. The other showToast arguments
                // are constants.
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
                // This failure happens only when the host lacks showToast. No reason is appended
                // to the text.
                callback.fail(
                    jsMsg.put(
                        "errMsg",
                        "showToast: " + activity.getString(R.string.executeFailed)
                    )
                )
            }
        } else {
            // A missing msg key ends here with the titleEmpty reason, and no toast is attempted.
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
