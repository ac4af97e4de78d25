/*
 * Changes the navigation bar colors of the hosting page when the mini-program calls
 * setNavigationBarColor. simpleInvoke reads frontColor, backgroundColor and an optional animation
 * object from the parameters, then runs a fixed chain of checks. Each check that fails sends one
 * fail callback with a localized errMsg and returns. Only when every check passes does it call
 * MaBaseActivity.setNavigationBarColor and report success, so exactly one callback is sent per
 * call.
 */
package com.huawei.astp.macle.api

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import com.huawei.astp.macle.R
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.ui.MaBaseActivity
import com.huawei.astp.macle.util.ColorUtil
import org.json.JSONObject

@MacleNativeApiName("setNavigationBarColor")
object SetNavigationBarColorApi : MacleNativeApi {
    private const val logTag = "MaSetNavigationBarColor"

    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        val act: Activity = context.macleGui.getHostActivity()
        // A missing key yields null, which the checks below turn into an error. animation stays
        // optional and may reach the activity as null.
        val frontColor = if (params.has("frontColor")) params.getString("frontColor") else null
        val backgroundColor = if (params.has("backgroundColor")) params.getString("backgroundColor") else null
        val animation = if (params.has("animation")) params.getJSONObject("animation") else null

        val ret = JSONObject()

        // JSONObject.put returns the same object, so each branch builds and passes the error in
        // one expression.
        if (frontColor == null) {
            callback.fail(
                ret.put(
                    "errMsg", "setNavigationBarColor: " + act.getString(R.string.executeFailed) + ", "+ act.getString(R.string.frontColorEmpty)
                )
            )
            return
        }

        // Only these two exact strings are accepted. The comparison is case-sensitive, so
        // "#FFFFFF" or "white" fails here.
        if (frontColor != "#ffffff" && frontColor != "#000000") {
            callback.fail(
                ret.put(
                    "errMsg", "setNavigationBarColor: " + act.getString(R.string.executeFailed) + ", "+ act.getString(R.string.frontColorInvalid)
                )
            )
            return
        }

        if (backgroundColor == null) {
            callback.fail(
                ret.put(
                    "errMsg", "setNavigationBarColor: " + act.getString(R.string.executeFailed) + ", "+ act.getString(R.string.backgroundColorEmpty)
                )
            )
            return
        }

        if (!ColorUtil.isColorValid(backgroundColor)) {
            callback.fail(
                ret.put(
                    "errMsg", "setNavigationBarColor: " + act.getString(R.string.executeFailed) + ", "+ act.getString(R.string.backgroundInvalid)
                )
            )
            return
        }

        if (act !is MaBaseActivity) {
            callback.fail(ret.put("errMsg", "setNavigationBarColor: " + act.getString(R.string.executeFailed)))
            return
        }

        val navBar: LinearLayout = act.findViewById(R.id.navBar)
        // A hidden bar fails with the generic message; the reason that the bar is hidden only
        // appears in the log.
        if (navBar.visibility == View.GONE) {
            callback.fail(ret.put("errMsg", "setNavigationBarColor: " + act.getString(R.string.executeFailed)))
            Log.e(logTag, "setNavigationBarColor: " + act.getString(R.string.executeFailed) + ", "+ act.getString(R.string.navigationBarHidden))
            return
        }

        act.setNavigationBarColor(frontColor, backgroundColor, animation)
        callback.success(ret.put("errMsg", "setNavigationBarColor: " + act.getString(R.string.executeSuccess)))
    }
}
