/*
 * Routes JavaScript command names to native API objects. The constructor registers a fixed set of
 * built-in APIs, mapping each name that an API reports through names() to that object; register
 * can be called later to add or replace entries. dispatch parses the JSON parameter string and
 * looks the command up in that map. It then either invokes the API with a new context wrapping the
 * given GUI or reports a failure through the JavaScript callback.
 */
package com.huawei.astp.macle.api

import android.util.Log
import com.huawei.astp.macle.api.autologin.GetAuthCodeApi
import com.huawei.astp.macle.api.autologin.GetOpenUserInfoApi
import com.huawei.astp.macle.api.factory.ApiFactory
import com.huawei.astp.macle.sdk.MacleGui
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdkimpl.NativeApiContextImpl
import org.json.JSONException
import org.json.JSONObject

class ApiManager {
    /**
     * Name-to-handler lookup filled by register; a later registration under an existing name
     * replaces the earlier handler.
     */
    val apisByName: MutableMap<String, MacleNativeApi>
    /**
     * Built-in handlers. As a set, it keeps an object listed more than once only once, and
     * mutableSetOf keeps insertion order, so registration follows the order listed.
     */
    val apis: MutableSet<MacleNativeApi>

    init {
        apisByName = HashMap()
        apis =
            mutableSetOf(
                RequestApi,
                GetSystemInfoApi,
                ApiFactory.create(),
                ShowModalApi,
                ShowToastApi,
                HideToastApi,
                ApplyUpdateApi,
                ExitMiniProgramApi,
                DownloadFileApi,
                NetworkAbortApi,
                ShowActionSheetApi,
                UploadFileApi,
                PreviewImageApi,
                ImageInfoApi.instance,
                CompressImageApi,
                ChooseImageApi,
                SaveImageToPhotosAlbumApi,
                ChooseContactApi,
                BatteryInfoApi.instance,
                PhoneCallApi,
                ShowTabBarApi,
                HideTabBarApi,
                ShowTabBarRedDotApi,
                HideTabBarRedDotApi,
                SetTabBarStyleApi,
                SetTabBarItemApi,
                SetNavigationBarColorApi,
                SetNavigationBarTitleApi,
                SetBackgroundColorApi,
                SetBackgroundTextStyleApi,
                PhoneCallApi,
                VibrateShortApi,
                VibrateLongApi,
                GetScreenBrightnessApi,
                SetScreenBrightnessApi,
                KeepScreenOnApi.instance,
                StartGyroscopeApi, StopGyroscopeApi,
                GetNetworkTypeApi,
                ScanCodeApi,
                GetMenuButtonRectApi,
                GetStatusBarHeightApi,
                GetSafeAreaApi,
                XmShowToastApi,
                ShowExceptionTipApi,
                HideKeyboardApi,
                GetSettingApi,
                OpenSettingApi,
                AuthorizeApi,
                CloseApi,
                GetSmallAppInfoApi,
                LoadFontFaceApi,
                BackgroundFetchApi.instance,
                ReportPerformanceApi,
                ReportLogApi,
                SubmitReportApi,
                NavigateToMiniProgramApi,
                GotoBrowserApi,
                SaveFileToPhoneApi,
                SaveImageApi,
                SaveBase64ImageApi,
                GetAuthCodeApi,
                GetOpenUserInfoApi
            )
        // Runs after apisByName is assigned, because register writes into it.
        for (api in apis) {
            register(api)
        }
    }

    fun dispatch(macleGui: MacleGui, command: String, inputParams: String, callback: MacleJsCallback) {
        try {
            // Throws JSONException if inputParams is not the text of a JSON object, which lands in
            // the catch below.
            val params = JSONObject(inputParams)
            val api = apisByName[command]
            if (api == null) {
                val errMsg = "Command '$command' has not been implemented in MacleEngine or HostApp"
                Log.e(TAG, errMsg)
                callback.fail(JSONObject().put("errMsg", errMsg))
            } else {
                // Each call gets its own NativeApiContextImpl around the passed GUI.
                api.invoke(NativeApiContextImpl(macleGui), params, callback)
            }
        } catch (e: JSONException) {
            Log.e(TAG, "exception occurred when parse param")
            callback.fail(JSONObject().put("errMsg", "exception occurred when parse param"))
        }
    }

    /**
     * One API may answer to several names, and each name points to the same object.
     */
    fun register(api: MacleNativeApi) {
        val names = api.names()
        for (name in names) {
            apisByName[name] = api
        }
    }

    companion object {
        const val TAG: String = "MaApiManager"
    }
}
