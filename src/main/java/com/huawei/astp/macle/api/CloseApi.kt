/*
 * Closes the mini program when the host activity is a MaBaseActivity and reports failure for any
 * other host.
 */
package com.huawei.astp.macle.api

import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.ui.MaBaseActivity
import org.json.JSONObject

@MacleNativeApiName("close")
object CloseApi : MacleNativeApi {
    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        // The return inside let exits simpleInvoke itself, so the fail call below runs only for
        // other hosts.
        context.macleGui.hostActivity.let { host ->
            if (host is MaBaseActivity) {
                host.exitMiniProgram()
                callback.success(JSONObject().put("errMsg", "close miniApp success"))
                return
            }
        }
        callback.fail(JSONObject().put("errMsg", "close miniApp fail"))
    }
}
