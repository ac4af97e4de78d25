/*
 * Converts the system brightness setting into a fraction of the device maximum and toggles the
 * keep-screen-on window flag for an Activity. The maximum brightness is read once, when the object
 * is initialised. getScreenBrightness divides the raw setting by it through normalizeBrightness.
 */
package com.huawei.astp.macle.util

import android.app.Activity
import android.content.res.Resources
import android.provider.Settings
import android.util.Log
import android.view.WindowManager

object ScreenBrightnessUtil {
    private const val MIN_BRIGHTNESS = 0.0f
    private const val FULL_BRIGHTNESS = 1.0f
    /**
     * Fixed when the object is initialised; getSystemMaxBrightness and normalizeBrightness all use
     * this one value.
     */
    private val SYSTEM_MAX_BRIGHTNESS: Int = queryMaxBrightness()
    private var TAG = "[ScreenBrightnessUtil]"

    fun disableKeepScreenOn(activity: Activity) {
        Log.i(TAG, "keepScreenOn Disabled")
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun getSystemMaxBrightness(): Int {
        return SYSTEM_MAX_BRIGHTNESS
    }

    /**
     * 获取系统屏幕亮度设置，并按系统最大亮度换算
     */
    @JvmStatic
    @Throws(Settings.SettingNotFoundException::class)
    fun getScreenBrightness(activity: Activity): Float {
        //获取系统的亮度设置状态
        val value = Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        return normalizeBrightness(value)
    }

    fun normalizeBrightness(scrBrightVal: Int): Float {
        //将系统亮度值除以系统最大亮度
        Log.i(TAG, "screen brightness value from system: $scrBrightVal")
        // For example, 128 over a maximum of 255 gives about 0.502; a value above the maximum
        // gives more than 1.
        return scrBrightVal.toFloat() / SYSTEM_MAX_BRIGHTNESS
    }
    private fun queryMaxBrightness(): Int {
        try {
            val systemResources = Resources.getSystem()
            // 优先从系统Framework相关资源中读取
            val id = systemResources.getIdentifier(
                "config_screenBrightnessSettingMaximum",
                "integer", "android"
            )
            // getIdentifier returns 0 when the framework has no such resource, and then the
            // fallback is used.
            if (id != 0) {
                return systemResources.getInteger(id)
            }
        } catch (ignored: Exception) {
        }
        // The fallback of 255 is used when the resource is absent or reading it throws.
        return 255
    }

    fun enableKeepScreenOn(activity: Activity) {
        Log.i(TAG, "keepScreenOn Enabled")
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
