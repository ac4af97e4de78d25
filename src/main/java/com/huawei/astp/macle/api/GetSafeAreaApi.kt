/*
 * Answers getSafeArea with the area under the status bar: left 0, right the screen width, top the
 * status-bar height, bottom the screen height, plus the width and the usable height.
 */
package com.huawei.astp.macle.api

import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.util.DisplayUtil
import org.json.JSONObject

/**
 * The screen below the status bar, in dp.
 */
@MacleNativeApiName("getSafeArea")
object GetSafeAreaApi : MacleNativeApi {
    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        val activity = context.macleGui.hostActivity
        val width = DisplayUtil.getScreenWidth(activity)
        val height = DisplayUtil.getScreenHeight(activity)
        val top = DisplayUtil.getStatusBarHeight()
        // The height excludes the status bar while bottom does not: a 2000-high screen with an 80
        // status bar gives top 80, bottom 2000 and height 1920.
        callback.success(
            JSONObject().put("left", 0).put("right", width).put("top", top).put("bottom", height)
                .put("width", width).put("height", height - top)
        )
    }
}
