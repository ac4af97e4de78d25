/*
 * Makes the bottom tab bar of the current page visible on script request, optionally sliding it
 * in. It runs the same checks as the hide call. No current page fails and is logged. A page that
 * is not a TabPage fails without a log. Success is reported with an errMsg holding the
 * executeSuccess text.
 */
package com.huawei.astp.macle.api

import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import com.huawei.astp.macle.R
import com.huawei.astp.macle.engine.TabPage
import com.huawei.astp.macle.engine.ViewEngine
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import org.json.JSONObject

@MacleNativeApiName("showTabBar")
object ShowTabBarApi : MacleNativeApi {
    private const val TAG = "MaShowTabBar"

    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject,
                              callback: MacleJsCallback) {
        // Animation is off unless the params carry animation: true.
        val withAnimation = params.optBoolean("animation", false)

        val macleGui = context.getMacleGui()
        val hostActivity = macleGui.getHostActivity()
        val result = JSONObject()
        val curPage = ViewEngine.getCurrentPage(macleGui)
        if (null == curPage) {
            callback.fail(result.put("errMsg", "showTabBar: " +
                    hostActivity.getString(R.string.executeFailed)))
            Log.e(TAG, "showTabBar: " + hostActivity.getString(R.string.executeFailed) +
                    ",  " + hostActivity.getString(R.string.nullCurrentPage))
            return
        }
        if (curPage !is TabPage) {
            callback.fail(result.put("errMsg", "showTabBar: " +
                    hostActivity.getString(R.string.executeFailed)))
            return
        }
        val tabBar = curPage.findViewById<LinearLayout>(R.id.layout_bottom)
        // The slide runs only when the bar is GONE or INVISIBLE and animation was requested. An
        // already visible bar is just set VISIBLE again and reported as success.
        if (View.VISIBLE != tabBar.visibility && withAnimation) {
            // Y runs from 1 to 0 times the bar's height, so the bar rises from one full height
            // below into place over 100 ms.
            val mShowAction: Animation = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0.0f
            )
            mShowAction.repeatMode = Animation.REVERSE
            mShowAction.duration = 100
            tabBar.startAnimation(mShowAction)
            // Visibility is set right after the animation starts, since a GONE view would not draw
            // the slide. Unlike the hide path, no listener is needed here.
            tabBar.visibility = View.VISIBLE
            callback.success(result.put("errMsg", "showTabBar: " +
                    hostActivity.getString(R.string.executeSuccess)))
            return
        }
        tabBar.visibility = View.VISIBLE
        callback.success(result.put("errMsg", "showTabBar: " +
                hostActivity.getString(R.string.executeSuccess)))
    }
}
