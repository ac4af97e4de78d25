/*
 * Sets the current page's accent color from the textStyle parameter: "dark" maps to #000000 and
 * "light" to #ffffff. Any other value, or a missing parameter, fails with the textStyleError
 * reason. This differs from setBackgroundColor, where an absent value still succeeds.
 */
package com.huawei.astp.macle.api

import android.util.Log
import com.huawei.astp.macle.R
import com.huawei.astp.macle.engine.ViewEngine
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import org.json.JSONObject

@MacleNativeApiName("setBackgroundTextStyle")
object SetBackgroundTextStyleApi : MacleNativeApi {
    private const val LOG_TAG = "MaSetBackgroundTextStyle"

    override fun simpleInvoke(
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback
    ) {
        val macleGui = context.macleGui
        val activity = macleGui.hostActivity
        val jsMsg = JSONObject()
        val currentPage = ViewEngine.currentPage(macleGui)
        // As with the color API, a missing page fails first. Only the log names the
        // nullCurrentPage reason.
        if (currentPage == null) {
            callback.fail(
                jsMsg.put(
                    "errMsg",
                    "setBackgroundTextStyle: " + activity.getString(R.string.executeFailed)
                )
            )
            Log.e(
                LOG_TAG,
                "setBackgroundTextStyle: " + activity.getString(R.string.executeFailed) + ", " + activity.getString(
                    R.string.nullCurrentPage
                )
            )
            return
        }
        val textStyle = if (params.has("textStyle")) {
            params.getString("textStyle")
        } else {
            null
        }
        // The comparison is exact and case-sensitive, so "Dark" or " dark" falls through to the
        // failure below.
        if (textStyle != null && (textStyle == "dark" || textStyle == "light")) {
            // Only the two accepted words reach this when, so the result is always one of the two
            // colors listed.
            currentPage.setAccentColor(
                when (textStyle) {
                    "dark" -> "#000000"
                    "light" -> "#ffffff"
                    else -> {
                        "#000000"
                    }
                }
            )
            callback.success(
                jsMsg.put(
                    "errMsg",
                    "setBackgroundTextStyle: " + activity.getString(R.string.executeSuccess)
                )
            )
            return
        }
        // Reached for any textStyle other than the two exact words, including an absent key.
        callback.fail(
            jsMsg.put(
                "errMsg",
                "setBackgroundTextStyle: " + activity.getString(R.string.executeFailed) + ", " + activity.getString(
                    R.string.textStyleError
                )
            )
        )
    }

}
