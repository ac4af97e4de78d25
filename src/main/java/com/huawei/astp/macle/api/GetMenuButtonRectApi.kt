/*
 * Answers the mini-program call registered as getMenuButtonBoundingClientRect by reading the menu
 * button rectangle from the host activity and returning its width, height and four edges as one
 * JSON object. Only an MaBaseActivity host can supply the rectangle; any other host gets a bare
 * fail callback with no error message.
 */
package com.huawei.astp.macle.api

import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.ui.MaBaseActivity
import org.json.JSONObject

@MacleNativeApiName("getMenuButtonBoundingClientRect")
object GetMenuButtonRectApi : MacleNativeApi {

    override fun simpleInvoke(
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback
    ) {
        val act = context.macleGui.hostActivity
        if (act is MaBaseActivity) {
            val rect = act.getMenuButtonRect()
            val result = JSONObject()
            result.put("width", rect.width)
            result.put("height", rect.height)
            result.put("top", rect.top)
            result.put("right", rect.right)
            result.put("bottom", rect.bottom)
            result.put("left", rect.left)
            callback.success(result)
        } else {
            callback.fail()
        }
    }

}
