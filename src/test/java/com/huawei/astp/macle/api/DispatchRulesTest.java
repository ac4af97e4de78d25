/*
 * Three checks on the API layer. First, a fresh ApiManager holds each listed name. Second, the
 * logic bridge answers an unknown command or unparseable params with an error message. Third,
 * synchronous commands sent through the logic WebView's onJsPrompt answer in the prompt result,
 * reading and writing the same storage as the asynchronous getStorage and setStorage.
 */
package com.huawei.astp.macle.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.huawei.astp.macle.engine.LogicEngine;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What ApiManager registers, how the bridge's dispatch answers, and the synchronous path through the WebView's prompt (its storage shared with the asynchronous calls). */
@RunWith(RobolectricTestRunner.class)
public class DispatchRulesTest extends OpenedAppApiTest {

    @Test
    public void everyListedApiIsRegistered() {
        // The list holds only asynchronous commands; the Sync commands below go through the prompt
        // and are not part of this check.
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
            // A new ApiManager is built on each pass, so the check does not rely on the engine's
            // instance; a missing name fails with that name as the message.
            assertTrue(name, new ApiManager().getApisByName().containsKey(name));
        }
    }

    @Test
    public void unknownCommandAndBadInputFail() throws Exception {
        assertTrue(opened.call("noSuchApi", "{}").result.getString("errMsg").startsWith("Command 'noSuchApi' has not been implemented"));
        // The JSON array [1] is not an object, so the call answers the parse error instead of
        // battery figures.
        assertEquals("exception occurred when parse param", opened.call("getBatteryInfo", "[1]").result.getString("errMsg"));
    }

    @Test
    public void syncPathAnswersThroughThePrompt() throws Exception {
        // getSystemInfoSync answers the same system field as the asynchronous getSystemInfo in
        // DeviceApisTest.
        JSONObject info = new JSONObject(prompt("{\"command\":\"getSystemInfoSync\"}"));
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, info.getString("system"));
        assertEquals("true", prompt("{\"command\":\"setStorageSync\",\"key\":\"k\",\"data\":\"v\"}"));
        assertEquals("v", new JSONObject(prompt("{\"command\":\"getStorageSync\",\"key\":\"k\"}")).getString("data"));
        // Both storage paths share one stored form.
        assertEquals("v", opened.call("getStorage", "{\"key\":\"k\"}").result.getString("data"));
        // An object stored asynchronously comes back through getStorageSync as a nested JSON
        // object, not as a string.
        opened.call("setStorage", "{\"key\":\"o\",\"data\":{\"a\":1}}");
        assertEquals(1, new JSONObject(prompt("{\"command\":\"getStorageSync\",\"key\":\"o\"}")).getJSONObject("data").getInt("a"));
        // In this setup the launch options carry an empty serviceConfig array.
        assertEquals(0, new JSONObject(prompt("{\"command\":\"getLaunchOptionsSync\"}")).getJSONArray("serviceConfig").length());
        // No command, or a value of a type it does not store.
        assertEquals("", prompt("{\"key\":\"k\"}"));
        // A numeric value is refused with "false", while a string and an object are stored.
        assertEquals("false", prompt("{\"command\":\"setStorageSync\",\"key\":\"k\",\"data\":1}"));
    }

    /** What the logic layer's WebView answers to window.prompt(message). */
    private String prompt(String message) {
        // The engine's loader is the logic layer's LogicEngine, and prompts arrive at its
        // WebView's chrome client.
        WebView webView = ((LogicEngine) opened.slot.getMaApp().getEngine().getLoader()).getWebView();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The confirm listener does nothing; only the string written into the result is read.
        JsPromptResult result = new JsPromptResult(r -> { });
        // onJsPrompt must return true, meaning the client handled the prompt; otherwise the test
        // fails here before any answer is read.
        assertTrue(chrome.onJsPrompt(webView, "", message, "", result));
        return result.getStringResult();
    }
}
