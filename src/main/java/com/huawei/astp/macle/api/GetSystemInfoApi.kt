/*
 * Answers the getSystemInfo call from page script with one JSON object describing the device,
 * screen, page view and language. invoke builds the object through buildSystemInfo and hands it to
 * the callback. Any exception from the lookups becomes a bare fail. Device facts come from
 * SystemUtil. Sizes come from DisplayUtil, measured against the host activity and the GUI's web
 * view. The language comes from the host's event handler, with the system locale as fallback.
 */
package com.huawei.astp.macle.api

import android.text.TextUtils
import android.util.Log
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.util.DisplayUtil
import com.huawei.astp.macle.util.SystemUtil
import kotlin.jvm.JvmStatic
import org.json.JSONObject

@MacleNativeApiName("getSystemInfo")
object GetSystemInfoApi : MacleNativeApi {
    var TAG = "[API:getSystemInfo]"
    /**
     * Logs the input and output around the build. Any Exception thrown while reading device or
     * display values is caught here, so the script gets fail() with no payload rather than a
     * partial object.
     */
    override fun invoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
        try {
            Log.i(TAG, "input: $params")
            val outputParams: JSONObject = buildSystemInfo(context)
            Log.i(TAG, "success, outputParams: $outputParams")
            callback.success(outputParams)
        } catch (e: Exception) {
            Log.e(TAG, "fail")
            callback.fail()
        }
    }

    @JvmStatic
    fun buildSystemInfo(context: MacleNativeApiContext): JSONObject {
        val info = JSONObject()
        info.put("brand", SystemUtil.getBrand())
        // The device id is read with the context of the SDK's current instance, not from the API
        // context. An empty or null result leaves the "id" key out entirely.
        val cachedDeviceId: String =
            SystemUtil.getDeviceId(SdkInstanceHolder.getCurrentInstance().getContext())
        if (!TextUtils.isEmpty(cachedDeviceId)) {
            info.put("id", cachedDeviceId)
        }
        info.put("model", SystemUtil.getModel())
        info.put("pixelRatio", DisplayUtil.getScreenDensity(context.macleGui.hostActivity))
        info.put("screenWidth", DisplayUtil.getScreenWidth(context.macleGui.hostActivity))
        info.put("screenHeight", DisplayUtil.getScreenHeight(context.macleGui.hostActivity))
        info.put("windowWidth", DisplayUtil.getWebViewWidth(context.macleGui))
        info.put("windowHeight", DisplayUtil.getWebViewHeight(context.macleGui))
        info.put("statusBarHeight", DisplayUtil.getStatusBarHeight())
        var appLanguage = context.getEnv().getEventHandler().getAppLanguage()
        // An empty or null language from the host handler falls back to the system locale tag, so
        // the "language" key is set in either case.
        if (TextUtils.isEmpty(appLanguage)) {
            appLanguage = SystemUtil.getLocaleTag()
        }
        info.put("language", appLanguage)
        info.put("system", "Android " + SystemUtil.getOsVersion())
        // These keys are written as empty strings, so callers find each field present even though
        // no value is supplied for it.
        info.put("version", "")
        info.put("platform", "")
        info.put("fontSizeSetting", "")
        info.put("SDKVersion", "")
        info.put("benchmarkLevel", "")
        info.put("cameraAuthorized", "")
        info.put("locationAuthorized", "")
        info.put("microphoneAuthorized", "")
        info.put("notificationAuthorized", "")
        info.put("bluetoothEnabled", "")
        info.put("locationEnabled", "")
        info.put("wifiEnabled", "")
        info.put("safeArea", "")
        info.put("theme", "")
        info.put("host", "")
        info.put("enableDebug", "")
        info.put("deviceOrientation",DisplayUtil.getOrientation(context.macleGui.hostActivity))
        return info
    }

    override fun simpleInvoke(context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback) {
    }
}
