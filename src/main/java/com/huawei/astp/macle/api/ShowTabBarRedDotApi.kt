/*
 * Makes the tab view at a given index of the current TabPage visible on script request. It checks,
 * in order, that a current page exists, that it is a TabPage, that index is an Int, and that the
 * tab bar has a view at that index. It fails with a specific errMsg at the first check that does
 * not pass.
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

@MacleNativeApiName("showTabBarRedDot")
object ShowTabBarRedDotApi : MacleNativeApi {
    private const val TAG = "MaShowTabBarRedDot"
    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject,
                              callback: MacleJsCallback) {
        val macleGui = context.getMacleGui()
        val hostActivity = macleGui.getHostActivity()
        val result = JSONObject()
        val curPage = ViewEngine.getCurrentPage(macleGui)
        if (null == curPage) {
            callback.fail(result.put("errMsg", "showTabBarRedDot:  " +
                    hostActivity.getString(R.string.executeFailed)))
            Log.e(TAG, "showTabBarRedDot:  " + hostActivity.getString(R.string.executeFailed)
                    + ",  " + hostActivity.getString(R.string.nullCurrentPage))
            return
        }
        if (curPage !is TabPage) {
            callback.fail(result.put("errMsg", "showTabBarRedDot:  " +
                    hostActivity.getString(R.string.executeFailed)))
            return
        }
        // Only a value that JSON parsing produced as an Int counts. Index 2 passes, while "2" as a
        // string or 2.5 as a Double casts to null and fails with the indexNotNumber text. A
        // missing key also yields null.
        val index: Int? = params.takeIf { it.has("index") }?.get("index").let { it as? Int }
        if (null == index) {
            callback.fail(result.put("errMsg", "showTabBarRedDot:  " +
                    hostActivity.getString(R.string.executeFailed) + ",  "
                    + hostActivity.getString(R.string.indexNotNumber)))
            return
        }
        // A null from getTabView means no view exists at that index, which is reported with the
        // indexOutOfRange text.
        val tabItem = curPage.tabBar.getTabView(index)
        if (null == tabItem) {
            callback.fail(result.put("errMsg", "showTabBarRedDot:  " +
                    hostActivity.getString(R.string.executeFailed) + ",  " +
                    hostActivity.getString(R.string.indexOutOfRange)))
            return
        }
        // Success carries the executeSuccess text in errMsg, the same shape the show and hide tab
        // bar calls return.
        tabItem.visibility = View.VISIBLE
        callback.success(result.put("errMsg", "showTabBarRedDot:  " +
                hostActivity.getString(R.string.executeSuccess)))
    }
}
