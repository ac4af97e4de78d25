/*
 * Sets the current page's primary color from the optional backgroundColor parameter. The call
 * fails if no page is current, or if the given value does not pass ColorUtil.isColorValid. An
 * absent parameter changes nothing but is still reported as success.
 */
package com.huawei.astp.macle.api

import android.util.Log
import com.huawei.astp.macle.R
import com.huawei.astp.macle.engine.ViewEngine
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.util.ColorUtil
import org.json.JSONObject

@MacleNativeApiName("setBackgroundColor")
object SetBackgroundColorApi : MacleNativeApi {
    private const val LOG_TAG = "MaSetBackgroundColor"

    override fun simpleInvoke(
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback
    ) {
        val macleGui = context.macleGui
        val activity = macleGui.hostActivity
        val jsMsg = JSONObject()
        // The current page is checked before the parameters, so a missing page fails even when the
        // color is valid.
        val currentPage = ViewEngine.currentPage(macleGui)
        if (currentPage == null) {
            callback.fail(
                jsMsg.put(
                    "errMsg",
                    "setBackgroundColor: " + activity.getString(R.string.executeFailed)
                )
            )
            // The log adds the nullCurrentPage reason. The JS caller only receives the shorter
            // executeFailed text.
            Log.e(
                LOG_TAG,
                "setBackgroundColor: " + activity.getString(R.string.executeFailed) + ", " + activity.getString(
                    R.string.nullCurrentPage
                )
            )
            return
        }
        val backgroundColor = if (params.has("backgroundColor")) {
            params.getString("backgroundColor")
        } else {
            null
        }
        // Validation happens before anything is applied, so an invalid value never reaches
        // setPrimaryColor and the page keeps its old color.
        if (backgroundColor != null && !ColorUtil.isColorValid(backgroundColor)) {
            callback.fail(
                jsMsg.put(
                    "errMsg",
                    "setBackgroundColor: " + activity.getString(R.string.executeFailed) + ", " + activity.getString(
                        R.string.backgroundColorError
                    )
                )
            )
            return
        }
        if (backgroundColor != null) {
            currentPage.setPrimaryColor(backgroundColor)
        }
        // jsMsg is the same object the failure paths would have filled. Only one path runs per
        // call, so it carries exactly one errMsg.
        callback.success(
            jsMsg.put(
                "errMsg",
                "setBackgroundColor: " + activity.getString(R.string.executeSuccess)
            )
        )
    }
}
