/*
 * Hides the bottom tab bar of the current page on script request, optionally sliding it out first.
 * The current page comes from ViewEngine. A missing page, or one that is not a TabPage, fails with
 * an errMsg, and only the missing-page case is also logged. With animation, the bar stays visible
 * during the slide and HideTabBarAnimationListener sets it GONE when the slide ends. Otherwise it
 * is set GONE at once.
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

@MacleNativeApiName("hideTabBar")
object HideTabBarApi : MacleNativeApi {
    private const val TAG = "MaHideTabBar"

    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject,
                              callback: MacleJsCallback) {
        // Animation is off unless the params carry animation: true.
        val withAnimation = params.optBoolean("animation", false)

        val macleGui = context.getMacleGui()
        val hostActivity = macleGui.getHostActivity()
        val result = JSONObject()
        val curPage = ViewEngine.getCurrentPage(macleGui)
        if (null == curPage) {
            callback.fail(result.put("errMsg", "hideTabBar: " +
                    hostActivity.getString(R.string.executeFailed)))
            Log.e(TAG, "hideTabBar: " + hostActivity.getString(R.string.executeFailed) + ", "
                    + hostActivity.getString(R.string.nullCurrentPage))
            return
        }
        if (curPage !is TabPage) {
            callback.fail(result.put("errMsg", "hideTabBar: " +
                    hostActivity.getString(R.string.executeFailed)))
            return
        }
        val tabBar = curPage.findViewById<LinearLayout>(R.id.layout_bottom)
        // The slide runs only when the bar is not already GONE and animation was requested. A GONE
        // bar, or animation false, takes the direct path below.
        if (View.GONE != tabBar.visibility && withAnimation) {
            // Y moves from 0 to 1 times the bar's own height, so the bar slides down by its full
            // height over 100 ms.
            val mHideAction: Animation = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1f
            )
            mHideAction.repeatMode = Animation.REVERSE
            mHideAction.duration = 100
            tabBar.startAnimation(mHideAction)
            mHideAction.setAnimationListener(HideTabBarAnimationListener(tabBar))
            // Success is sent right away, before the slide has finished and before the listener
            // turns the bar GONE.
            callback.success(result.put("errMsg", "hideTabBar: " +
                    hostActivity.getString(R.string.executeSuccess)))
            return
        }
        tabBar.visibility = View.GONE
        callback.success(result.put("errMsg", "hideTabBar: " +
                hostActivity.getString(R.string.executeSuccess)))
    }
}
