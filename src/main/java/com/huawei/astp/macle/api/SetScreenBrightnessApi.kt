/*
 * Sets the system screen brightness from a mini-program call named setScreenBrightness.
 * simpleInvoke validates a value between 0 and 1 and checks the WRITE_SETTINGS permission. It then
 * scales the value by the device maximum brightness and writes it through setSystemBrightness,
 * which first switches automatic brightness off. Without the permission it opens the system
 * settings screen and reports failure at once, so the mini-program has to call again after the
 * user grants it. Each outcome is reported once, through notifySuccess or notifyFail.
 */
package com.huawei.astp.macle.api

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.WindowManager.LayoutParams
import androidx.core.content.PermissionChecker
import com.huawei.astp.macle.R
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.util.ScreenBrightnessUtil
import org.json.JSONObject
import kotlin.math.roundToInt

/**
 * 实现接口：
 * SetScreenBrightnessApi:调节屏幕亮度
 */
@MacleNativeApiName("setScreenBrightness")
object SetScreenBrightnessApi: MacleNativeApi {
    private var logTag = "[API:setScreenBrightness]"
    /**
     * Set to the context of the most recent call at the start of simpleInvoke.
     */
    var currentContext: MacleNativeApiContext? = null

    /**
     * 返回错误信息
     */
    fun notifyFail(errorMsg: String, callback: MacleJsCallback) {
        Log.d(logTag, "setScreenBrightness fail: "  + errorMsg)
        val result = JSONObject()
        // Messages passed by simpleInvoke start with "fail ", giving an errMsg of
        // "setScreenBrightness:fail " followed by the localized reason.
        result.put("errMsg", "setScreenBrightness:" + errorMsg)
        callback.fail(result)
    }

    /**
     * 检查写入权限是否已授予
     */
    fun hasWriteSettingsPermission(activity: Activity): Boolean {
        val androidVersion = Build.VERSION.SDK_INT
        val context = activity.applicationContext

        return when {
            // 在 Android 6 以上，使用系统API检查WRITE_SETTINGS权限
            androidVersion >= Build.VERSION_CODES.M -> Settings.System.canWrite(context)

            // 在Android 6 以下，通过PermissionChecker检查WRITE_SETTINGS权限
            else -> PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS) == PermissionChecker.PERMISSION_GRANTED
        }
    }

    /**
     * 如果系统的屏幕亮度模式设置为自动，则禁用自动屏幕亮度模式
     */
    fun disableAutoBrightness(context: ContentResolver) {
        // Manual mode is set before the brightness write so the SCREEN_BRIGHTNESS value is applied
        // directly; a mode that is already manual is left untouched.
        if (Settings.System.getInt(context, Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            Settings.System.putInt(
                context,
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
            )
        }
    }

    fun setSystemBrightness(brightness: Int, activity: Activity) {
        Log.d(logTag, "brightness value set to system: " + brightness)
        val context = activity.contentResolver
        disableAutoBrightness(context)
        Settings.System.putInt(context, Settings.System.SCREEN_BRIGHTNESS, brightness)
    }

    fun notifySuccess(callback: MacleJsCallback) {
        Log.d(logTag, "setScreenBrightness success")
        val result = JSONObject()
        result.put("errMsg", "setScreenBrightness:ok")
        callback.success(result)
    }

    fun requestWriteSettingsPermission(activity: Activity) {
        val intent = Intent(
            Settings.ACTION_MANAGE_WRITE_SETTINGS,
            Uri.parse("package:" + activity.applicationContext.packageName)
        )
        // NEW_TASK lets the settings screen start as its own task; the call returns right away
        // without waiting for the user's choice.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        activity.startActivity(intent)
    }

    override fun simpleInvoke(
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback
    ) {
        currentContext = context
        Log.d(logTag, "input: " + params)
        val value: Float
        // getDouble fails for a missing key or a value that is not a number, and every such case
        // ends in the valueInvalid failure.
        try {
            // 转换参数为Float型
            value = params.getDouble("value").toFloat()
        } catch (e: Exception) {
            val errorMsg = context.macleGui.hostActivity.getString(R.string.valueInvalid)
            notifyFail("fail " + errorMsg, callback)
            return
        }
        // 判断参数是否在[0,1]范围内
        if (value.compareTo(LayoutParams.BRIGHTNESS_OVERRIDE_FULL) > 0 || value.compareTo(LayoutParams.BRIGHTNESS_OVERRIDE_OFF) < 0) {
            // Values above BRIGHTNESS_OVERRIDE_FULL (1.0) or below BRIGHTNESS_OVERRIDE_OFF (0.0)
            // land here; both ends themselves are accepted.
            val errorMsg = context.macleGui.hostActivity.getString(R.string.valueInvalid)
            notifyFail("fail " + errorMsg, callback)
            return
        }
        val hostActivity = context.macleGui.hostActivity
        // 判断权限是否已经被授予，如果没有，则请求权限，并返回fail
        if (hasWriteSettingsPermission(hostActivity)) {
            // 为确保最小亮度为0，首先获取设备的屏幕最大亮度，根据屏幕最大亮度和参数计算真正需要设置的屏幕亮度
            val currentSystemBrightness = (value * ScreenBrightnessUtil.getSystemMaxBrightness()).roundToInt()
            // Example: if getSystemMaxBrightness() returned 255, a value of 0.5 gives 127.5, which
            // roundToInt turns into 128, and a value of 0 writes 0.
            setSystemBrightness(currentSystemBrightness, hostActivity)
            notifySuccess(callback)
        } else {
            requestWriteSettingsPermission(hostActivity)
            val errorMsg = context.macleGui.hostActivity.getString(R.string.permissionDenied)
            notifyFail("fail " + errorMsg, callback)
        }
    }
}
