/*
 * Restyles the current page's tab bar: background color, border style, and normal and selected
 * item colors. The page must be a TabPage. Every supplied value is then validated before any is
 * applied, so one bad value fails the call and nothing is set. Keys that are absent are not passed
 * on. One JSON object carries whichever failure or success message ends the call.
 */
package com.huawei.astp.macle.api

import android.util.Log
import com.huawei.astp.macle.R
import com.huawei.astp.macle.engine.TabPage
import com.huawei.astp.macle.engine.ViewEngine
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.util.ColorUtil
import org.json.JSONObject

@MacleNativeApiName("setTabBarStyle")
object SetTabBarStyleApi : MacleNativeApi {

    const val TAG = "MaSetTabBarStyle"

    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        val macleGui = context.macleGui
        val activity = macleGui.getHostActivity()
        val basePage = ViewEngine.getPageOf(macleGui)
        val reasonJson = JSONObject()
        // A missing page is both logged and reported; a page of another type only fails the call.
        if (basePage == null) {
            callback.fail(reasonJson.put("errMsg", "setTabBarStyle: ${activity.getString(R.string.executeFailed)}"))
            Log.e(TAG, "setTabBarStyle: ${activity.getString(R.string.executeFailed)}, ${activity.getString(R.string.nullCurrentPage)}")
            return
        }
        if (basePage !is TabPage) {
            callback.fail(reasonJson.put("errMsg", "setTabBarStyle: ${activity.getString(R.string.executeFailed)}"))
            return
        }

        // 获取颜色参数
        val color = if (params.has("color")) params.optString("color") else null
        // Each key is read only when present, so null means "not supplied", while a present key
        // always yields a string to validate.
        val selectedColor = if (params.has("selectedColor")) params.optString("selectedColor") else null
        val backgroundColor = if (params.has("backgroundColor")) params.optString("backgroundColor") else null
        val borderStyle = if (params.has("borderStyle")) params.optString("borderStyle") else null

        // 参数验证
        if (color != null && !ColorUtil.isColorValid(color)) {
            // Checks run in the order color, selectedColor, backgroundColor, borderStyle, and the
            // first invalid value decides the error text.
            callback.fail(reasonJson.put("errMsg", "setTabBarStyle: ${activity.getString(R.string.executeFailed)},  ${activity.getString(R.string.colorError)}"))
            return
        }
        if (selectedColor != null && !ColorUtil.isColorValid(selectedColor)) {
            callback.fail(reasonJson.put("errMsg", "setTabBarStyle: ${activity.getString(R.string.executeFailed)},  ${activity.getString(R.string.selectedColorError)}"))
            return
        }
        if (backgroundColor != null && !ColorUtil.isColorValid(backgroundColor)) {
            callback.fail(reasonJson.put("errMsg", "setTabBarStyle: ${activity.getString(R.string.executeFailed)},  ${activity.getString(R.string.backgroundColorError)}"))
            return
        }
        // borderStyle must equal "black" or "white" exactly; "Black" or an empty value is
        // rejected.
        if (borderStyle != null && borderStyle != "black" && borderStyle != "white") {
            callback.fail(reasonJson.put("errMsg", "setTabBarStyle: ${activity.getString(R.string.executeFailed)},  ${activity.getString(R.string.borderStyleError)}"))
            return
        }

        // 设置背景颜色
        if (backgroundColor != null) {
            basePage.setTabBarBackgroundColor(backgroundColor)
        }

        // 获取 TabBar 并设置边框
        val tabBar = basePage.tabBar
        if (borderStyle != null) {
            tabBar.setTabBarBorder(borderStyle)
        }

        // 更新颜色
        if (color != null || selectedColor != null) {
            // Called when at least one color is given, with null for whichever color was not
            // supplied.
            tabBar.updateColors(color, selectedColor)
        }

        callback.success(reasonJson.put("errMsg", "setTabBarStyle: ${activity.getString(R.string.executeSuccess)}"))
    }
}
