/*
 * Converts between dp, sp and pixels using the display density, and reports screen and web-view
 * sizes in dp. The screen queries read the real display metrics from Activity.display on Android R
 * and later, or from the window manager's default display before that, and then pass pixel counts
 * through pxToDp. Web-view sizes come from the page layout that ViewEngine finds for a MacleGui;
 * the result is 0 when there is none.
 */
package com.huawei.astp.macle.util

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import com.huawei.astp.macle.engine.ViewEngine
import com.huawei.astp.macle.sdk.MacleGui
import java.math.BigDecimal
import kotlin.math.roundToInt

object DisplayUtil {
    const val TAG = "[DisplayUtil]"

    val instance: DisplayUtil
        get() = this

    fun dpToPx(context: Context, dp: Double): Int {
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 and then truncating rounds half up for positive values: 10 dp at density 2.75
        // gives 27.5 + 0.5 = 28.0, so 28.
        return (BigDecimal((dp * scale).toString()).add(BigDecimal(0.5))).toInt()
    }

    fun dpToPxFloat(context: Context, dp: Double): Float {
        val scale = context.resources.displayMetrics.density
        // Keeps the fraction, unlike dpToPx.
        return (dp * scale).toFloat()
    }

    fun spToPx(sp: Float, context: Context): Int {
        // toInt truncates rather than rounds the scaled value.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics
        ).toInt()
    }

    fun pxToDp(context: Context, px: Float): Int {
        val scale = context.resources.displayMetrics.density
        // For example 1080 px at density 2.625 gives 411.43 + 0.5 = 411.93, so 411.
        return (BigDecimal((px / scale).toString()).add(BigDecimal(0.5))).toInt()
    }

    fun getStatusBarHeight(): Int {
        val resources = Resources.getSystem()
        // getIdentifier returns 0 if the dimension is absent, and getDimensionPixelSize then
        // throws Resources.NotFoundException; otherwise the pixel height is turned into rounded
        // dp, e.g. 63 px at 2.625 gives 24.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        val heightPixel = resources.getDimensionPixelSize(resourceId)
        return (heightPixel / resources.displayMetrics.density).roundToInt()
    }

    @JvmStatic
    fun getScreenWidth(activity: Activity): Int {
        val metric = DisplayMetrics()
        // On R and later activity.display may be null; the metrics then stay zero-filled and the
        // width comes out as 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display?.getRealMetrics(metric)
        } else {
            activity.windowManager.defaultDisplay.getRealMetrics(metric)
        }

        return pxToDp(activity.applicationContext, metric.widthPixels.toFloat())
    }

    @JvmStatic
    fun getScreenHeight(activity: Activity): Int {
        val metric = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display?.getRealMetrics(metric)
        } else {
            activity.windowManager.defaultDisplay.getRealMetrics(metric)
        }

        return pxToDp(activity.applicationContext, metric.heightPixels.toFloat())
    }

    @JvmStatic
    fun getScreenDensity(activity: Activity): Float {
        val metric = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display?.getRealMetrics(metric)
        } else {
            activity.windowManager.defaultDisplay.getRealMetrics(metric)
        }
        // densityDpi divided by 160, e.g. 420 gives 2.625. Unscaled BigDecimal.divide would throw
        // on a non-terminating quotient, but 160 = 2^5·5, so every integer quotient terminates.
        return BigDecimal.valueOf(metric.densityDpi.toLong()).divide(BigDecimal(160)).toFloat()
    }

    fun getOrientation(activity: Activity): Int {
        // Returns a Configuration.ORIENTATION_* constant such as portrait or landscape.
        return activity.resources.configuration.orientation
    }

    @JvmStatic
    fun getWebViewHeight(macleGui: MacleGui): Int {
        // The engine or its layout is null when ViewEngine has no page for this gui, and 0 is then
        // returned.
        val engine = ViewEngine.getPage(macleGui)
        val currentWebViewLayout = engine?.webLayout
        if (currentWebViewLayout != null) {
            Log.d(TAG, "currentWebViewLayout.height = " + currentWebViewLayout.height)
            // The layout height in pixels is converted to dp with the host application's density.
            return pxToDp(macleGui.hostActivity.applicationContext, currentWebViewLayout.height.toFloat())
        }
        return 0
    }

    @JvmStatic
    fun getWebViewWidth(macleGui: MacleGui): Int {
        val engine = ViewEngine.getPage(macleGui)
        val currentWebViewLayout = engine?.webLayout
        if (currentWebViewLayout != null) {
            Log.d(TAG, "currentWebViewLayout.width = " + currentWebViewLayout.width)
            return pxToDp(macleGui.hostActivity.applicationContext, currentWebViewLayout.width.toFloat())
        }
        return 0
    }
}
