/*
 * Sets the title text of the hosting page's navigation bar when the mini-program calls
 * setNavigationBarTitle. The host must be an MaBaseActivity, the title key must be present and the
 * navBar view must not be GONE. The first unmet condition ends the call with one fail callback.
 * Otherwise the navigationbar_title TextView gets the text and success is reported.
 */
package com.huawei.astp.macle.api

import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.huawei.astp.macle.R
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.ui.MaBaseActivity
import org.json.JSONObject

@MacleNativeApiName("setNavigationBarTitle")
object SetNavigationBarTitleApi : MacleNativeApi {
    private const val logTag = "MaSetNavigationBarTitle"

    override fun simpleInvoke(
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback
    ) {

        val ret = JSONObject()
        val act = context.macleGui.hostActivity
        if (act !is MaBaseActivity) {
            callback.fail(ret.put("errMsg", "setNavigationBarTitle: " + act.getString(R.string.executeFailed)))
            return
        }
        // Only a missing key counts as no title; an empty string passes and clears the shown
        // title.
        val title = if (params.has("title")) params.getString("title") else null

        if (title == null) {
            callback.fail(ret.put("errMsg", "setNavigationBarTitle: " + act.getString(R.string.executeFailed) + ", "+ act.getString(R.string.titleEmpty)))
        } else {
            val navBar: LinearLayout = act.findViewById(R.id.navBar)

            // When the bar is hidden, the caller only sees the generic failure text; the
            // hidden-bar reason goes to the log.
            if (navBar.visibility == View.GONE) {
                callback.fail(ret.put("errMsg", "setNavigationBarTitle: " + act.getString(R.string.executeFailed)))
                Log.e(logTag, "setNavigationBarTitle: " + act.getString(R.string.executeFailed) + ", "+ act.getString(R.string.navigationBarHidden))
            } else {
                act.findViewById<TextView>(R.id.navigationbar_title).text = title
                callback.success(ret.put("errMsg", "setNavigationBarTitle: " + act.getString(R.string.executeSuccess)))
            }
        }
    }
}
