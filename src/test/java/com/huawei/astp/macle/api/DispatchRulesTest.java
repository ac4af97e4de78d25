package com.huawei.astp.macle.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.astp.macle.api.sync.SyncApiHandler;
import com.huawei.astp.macle.manager.ActivityAppRegistry;
import com.huawei.astp.macle.model.MacleAppInfo;
import com.huawei.astp.macle.sdkimpl.NativeApiContextImpl;
import com.huawei.astp.macle.store.MacleAppImpl;
import com.huawei.astp.macle.util.ContextHolder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What ApiManager.init registers and how dispatch and the synchronous path answer. */
@RunWith(RobolectricTestRunner.class)
public class DispatchRulesTest {
    private final ApiHost host = Robolectric.buildActivity(ApiHost.class).setup().get();

    @After
    public void unregister() {
        ActivityAppRegistry.INSTANCE.unregister(ApiHost.class.getName());
    }

    @Test
    public void everyListedApiIsRegistered() {
        String[] names = {"request", "getSystemInfo", "getLocation", "showModal", "showToast", "hideToast",
                "applyUpdate", "exitMiniProgram", "downloadFile", "networkAbort", "showActionSheet", "uploadFile",
                "previewImage", "getImageInfo", "compressImage", "chooseImage", "saveImageToPhotosAlbum",
                "chooseContact", "getBatteryInfo", "makePhoneCall", "showTabBar", "hideTabBar", "showTabBarRedDot",
                "hideTabBarRedDot", "setTabBarStyle", "setTabBarItem", "setNavigationBarColor",
                "setNavigationBarTitle", "setBackgroundColor", "setBackgroundTextStyle", "vibrateShort",
                "vibrateLong", "getScreenBrightness", "setScreenBrightness", "setKeepScreenOn", "startGyroscope",
                "stopGyroscope", "getNetworkType", "scanCode", "getMenuButtonBoundingClientRect",
                "getStatusBarHeight", "getSafeArea", "xm_showToast", "showExceptionTip", "hideKeyboard",
                "getSetting", "openSetting", "authorize", "close", "getsmallappinfo", "loadFontFace",
                "getBackgroundFetchData", "reportPerformance", "reportLog", "submitReport",
                "navigateToMiniProgram", "gotoBrowser", "saveFileToPhone", "saveImage", "saveBase64Image",
                "getAuthCode", "getOpenUserInfo"};
        for (String name : names) {
            assertTrue(name, ApiHost.APIS.getApisByName().containsKey(name));
        }
    }

    @Test
    public void unknownCommandAndBadInputFail() throws Exception {
        assertTrue(host.call("noSuchApi", "{}").getString("errMsg").startsWith("Command 'noSuchApi' has not been implemented"));
        assertEquals("exception occurred when parse param", host.call("getBatteryInfo", "[1]").getString("errMsg"));
    }

    @Test
    public void syncPathAnswersSystemInfoAndStorage() throws Exception {
        ContextHolder.INSTANCE.setNativeApiContext(new NativeApiContextImpl(host));
        JSONObject info = new JSONObject(SyncApiHandler.INSTANCE.invokeSync("{\"command\":\"getSystemInfoSync\"}"));
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, info.getString("system"));
        assertEquals("", SyncApiHandler.INSTANCE.invokeSync("{\"command\":\"setStorageSync\",\"key\":\"k\",\"data\":\"v\"}"));

        MacleAppInfo info2 = new MacleAppInfo();
        info2.setId("demo");
        ActivityAppRegistry.INSTANCE.register(ApiHost.class.getName(), new MacleAppImpl(info2, com.huawei.astp.macle.model.OpenTypeEnum.NORMAL_OPEN));
        assertEquals("true", SyncApiHandler.INSTANCE.invokeSync("{\"command\":\"setStorageSync\",\"key\":\"k\",\"data\":\"v\"}"));
        assertEquals("v", new JSONObject(SyncApiHandler.INSTANCE.invokeSync("{\"command\":\"getStorageSync\",\"key\":\"k\"}")).getString("data"));
        assertEquals("", SyncApiHandler.INSTANCE.invokeSync("{\"key\":\"k\"}"));
    }
}
