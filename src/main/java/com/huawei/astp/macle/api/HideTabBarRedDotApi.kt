/*
 * Handles the "hideTabBarRedDot" call from script. It finds the GUI's top page, requires that page
 * to be a TabPage, reads an integer "index" from the parameters, and sets the view that the page's
 * tab bar returns for that index to GONE. Each failed check answers through jsCallback.fail with
 * an errMsg built from localized strings, then stops. Only the last step reports success.
 */
package com.huawei.astp.macle.api

import android.util.Log
import android.view.View
import com.huawei.astp.macle.R
import com.huawei.astp.macle.engine.TabPage
import com.huawei.astp.macle.engine.ViewEngine
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import org.json.JSONObject

@MacleNativeApiName("hideTabBarRedDot")
object HideTabBarRedDotApi : MacleNativeApi {
    private val TAG = "MaHideTabBarRedDot"
    override fun simpleInvoke(
        apiContext: MacleNativeApiContext,
        jsonParams: JSONObject,
        jsCallback: MacleJsCallback,
    ) {
        val gui = apiContext.macleGui
        val activity = gui.hostActivity
        val result = JSONObject()

        // TabBar 只存在于 tab 页面
        val topPage = ViewEngine.findTopPage(gui)
        if (topPage == null) {
            jsCallback.fail(
                result.put(
                    "errMsg", "hideTabBarRedDot: ${activity.getString(R.string.executeFailed)}")
            )
            Log.e(TAG, "hideTabBarRedDot: ${activity.getString(R.string.executeFailed)}, ${activity.getString(R.string.nullCurrentPage)}")
            return
        }

        if (topPage !is TabPage) {
            jsCallback.fail(
                result.put(
                    "errMsg", "hideTabBarRedDot: ${activity.getString(R.string.executeFailed)}"))
            return
        }

        // org.json gives an Int only for an integer literal such as 2, so 2.0, "2", null or a
        // missing key all fail here.
        val index = if (jsonParams.has("index")) jsonParams.get("index") else null
        if (index !is Int) {
            jsCallback.fail(
                result.put(
                    "errMsg", "hideTabBarRedDot: ${activity.getString(R.string.executeFailed)}, ${activity.getString(R.string.indexNotNumber)}")
            )
            return
        }
        var tabBar = topPage.tabBar
        // A null view is reported as an index out of range, for example index 5 on a bar with
        // fewer items.
        val tabItemView = tabBar.getItemView(index)
        if (tabItemView == null) {
            jsCallback.fail(
                result.put(
                    "errMsg", "hideTabBarRedDot: ${activity.getString(R.string.executeFailed)}, ${activity.getString(R.string.indexOutOfRange)}")
            )
            return
        }
        // GONE removes the view from layout as well as hiding it.
        tabItemView.visibility = View.GONE
        jsCallback.success(
            result.put(
                "errMsg", "hideTabBarRedDot: ${activity.getString(R.string.executeSuccess)}")
        )
    }
}
