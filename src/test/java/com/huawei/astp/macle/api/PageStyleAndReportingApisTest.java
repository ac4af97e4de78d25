/*
 * Checks the page-chrome and reporting APIs of the opened sample app. Each API is called through
 * the logic bridge, and the test reads the errMsg it answers and the views it changes: the
 * navigation title, tab bar visibility, the menu button's rectangle and the engine's custom font
 * map. setUp reads the localized success and failure strings that most messages are built from.
 * One test recreates the activity and calls setNavigationBarColor on the fresh instance's own
 * bridge before it shows any page. Reporting goes from reportLog into cached logs, then to
 * submitReport, whose upload the server refuses.
 */
package com.huawei.astp.macle.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.huawei.astp.macle.OpenedMiniApp;
import com.huawei.astp.macle.R;
import com.huawei.astp.macle.engine.LogicEngine;
import com.huawei.astp.macle.log.app.AppLogChecker;
import com.huawei.astp.macle.store.SdkFlowFixture;
import com.huawei.astp.macle.ui.MaBaseActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Bars, page style, fonts and reporting through the logic layer's bridge, on the sample app's tab
 * page; each error branch answers its own text.
 */
@RunWith(RobolectricTestRunner.class)
public class PageStyleAndReportingApisTest extends OpenedAppApiTest {
    /**
     * The executeSuccess text, which ends every success message here.
     */
    private String ok;
    /**
     * The executeFailed text, placed after the API name and before the reason.
     */
    private String failed;

    @Before
    public void setUp() throws Exception {
        ok = opened.slot.getString(R.string.executeSuccess);
        failed = opened.slot.getString(R.string.executeFailed);
    }

    @Test
    public void barsStylesAndFontsChangeThePage() throws Exception {
        assertEquals("setNavigationBarTitle: " + ok, errMsg("setNavigationBarTitle", "{\"title\":\"New\"}"));
        // The title view is found on the activity, not on the page.
        assertEquals("New", ((TextView) opened.slot.findViewById(R.id.navigationbar_title)).getText().toString());
        assertEquals("setNavigationBarColor: " + ok, errMsg("setNavigationBarColor", "{\"frontColor\":\"#ffffff\",\"backgroundColor\":\"#ff0000\"}"));
        assertEquals("setBackgroundColor: " + ok, errMsg("setBackgroundColor", "{\"backgroundColor\":\"#00ff00\"}"));
        assertEquals("setBackgroundTextStyle: " + ok, errMsg("setBackgroundTextStyle", "{\"textStyle\":\"dark\"}"));

        // The tab bar belongs to the current page view; hide and show switch it between GONE and
        // VISIBLE.
        View tabBar = opened.page().findViewById(R.id.layout_bottom);
        assertEquals("hideTabBar: " + ok, errMsg("hideTabBar", "{}"));
        assertEquals(View.GONE, tabBar.getVisibility());
        assertEquals("showTabBar: " + ok, errMsg("showTabBar", "{}"));
        assertEquals(View.VISIBLE, tabBar.getVisibility());
        // showTabBarRedDot's message has two spaces after the colon, and the match is exact.
        assertEquals("showTabBarRedDot:  " + ok, errMsg("showTabBarRedDot", "{\"index\":1}"));
        assertEquals("hideTabBarRedDot: " + ok, errMsg("hideTabBarRedDot", "{\"index\":1}"));
        assertEquals("setTabBarStyle: " + ok, errMsg("setTabBarStyle", "{\"color\":\"#000000\",\"selectedColor\":\"#ff0000\"}"));
        // Text alone, without icon paths.
        assertEquals("setTabBarItem: " + ok, errMsg("setTabBarItem", "{\"index\":1,\"text\":\"Me\"}"));

        // Only the width is checked, as right minus left.
        JSONObject menu = opened.call("getMenuButtonBoundingClientRect", "{}").result;
        assertEquals(menu.getInt("right") - menu.getInt("left"), menu.getInt("width"));
        // The answer of getStatusBarHeight is only checked for the xm_string_callback_key field.
        assertTrue(opened.call("getStatusBarHeight", "{}").result.has("xm_string_callback_key"));

        // The font bytes are plain text; the test checks the loaded status and the registration,
        // not the glyphs.
        Files.write(SdkFlowFixture.dataFile("f.ttf").toPath(), "font".getBytes(StandardCharsets.UTF_8));
        JSONObject font = opened.call("loadFontFace", "{\"global\":true,\"family\":\"fam\",\"source\":\""
                + SdkFlowFixture.standIn().baseUrl() + "f.ttf\"}").result;
        assertEquals("loaded", font.getString("status"));
        // A global font is registered under its family joined with three normal parts, here
        // fam_normal_normal_normal.
        assertTrue(opened.slot.getMaApp().getEngine().getCustomFonts().containsKey("fam_normal_normal_normal"));
    }

    @Test
    public void navigationBarColorAnimatesBeforeAnyPageStoredOne() throws Exception {
        // Made anew (as on rotation), the slot shows no page yet, so no bar colour is stored when its logic layer calls.
        MaBaseActivity fresh = (MaBaseActivity) opened.controller.recreate().get();
        // Engine setup finishes after recreate, so the test waits for it before reaching the
        // loader.
        SdkFlowFixture.waitFor(() -> fresh.getMaApp().getEngine() != null);
        // The call goes through the new activity's own WebView interface named logicLayerNative.
        LogicEngine loader = (LogicEngine) fresh.getMaApp().getEngine().getLoader();
        ((LogicEngine.LogicLayerBridge) shadowOf(loader.getWebView()).getJavascriptInterface("logicLayerNative")).invoke("setNavigationBarColor",
                "{\"frontColor\":\"#ffffff\",\"backgroundColor\":\"#ff0000\",\"animation\":{\"duration\":100}}", 9301);
        // Idling the main looper lets the work posted for the call run before its answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("setNavigationBarColor: " + ok, OpenedMiniApp.answerTo(9301).result.getString("errMsg"));
    }

    @Test
    public void reportsReachTheLogsAndTheServerRefusesTheUpload() throws Exception {
        assertEquals("reportLog success", errMsg("reportLog", "{\"level\":\"info\",\"log\":\"x\"}"));
        assertEquals("reportPerformance success", errMsg("reportPerformance", "{\"reportEvent\":\"e\",\"reportParams\":{}}"));
        // The cached log goes to the management server, which refuses without a licence.
        SdkFlowFixture.waitFor(() -> AppLogChecker.INSTANCE.hasCachedLogs("sample"));
        // The refusal comes back as a fail with this fixed text.
        assertEquals("submitReport:fail, No need to retry, it will automatically retry later", errMsg("submitReport", "{}"));
    }

    @Test
    public void badInputsAnswerTheirOwnErrors() throws Exception {
        // Each expected text below copies its API's spacing exactly, including the double spaces
        // of showTabBarRedDot and setTabBarStyle.
        assertEquals("setNavigationBarTitle: " + failed + ", " + opened.slot.getString(R.string.titleEmpty), errMsg("setNavigationBarTitle", "{}"));
        // A string index is refused even when it holds a digit.
        assertEquals("showTabBarRedDot:  " + failed + ",  " + opened.slot.getString(R.string.indexNotNumber), errMsg("showTabBarRedDot", "{\"index\":\"1\"}"));
        // Index 5 is out of range, while index 1 succeeded in the other test.
        assertEquals("hideTabBarRedDot: " + failed + ", " + opened.slot.getString(R.string.indexOutOfRange), errMsg("hideTabBarRedDot", "{\"index\":5}"));
        // An icon path that climbs out with .. is refused.
        assertEquals("setTabBarItem: " + failed + ", " + opened.slot.getString(R.string.iconPathError), errMsg("setTabBarItem", "{\"index\":0,\"iconPath\":\"../a.png\"}"));
        assertEquals("setTabBarStyle: " + failed + ",  " + opened.slot.getString(R.string.colorError), errMsg("setTabBarStyle", "{\"color\":\"red\"}"));
        // A missing source answers a bare invalid param, without the API name.
        assertEquals("invalid param", errMsg("loadFontFace", "{\"family\":\"fam\"}"));
        // The server has no none.ttf, so the load fails with its own message.
        assertEquals("loadFontFace failed.", errMsg("loadFontFace", "{\"family\":\"fam\",\"source\":\"" + SdkFlowFixture.standIn().baseUrl() + "none.ttf\"}"));
        assertEquals("reportLog fail, log is empty", errMsg("reportLog", "{\"level\":\"info\",\"log\":\"\"}"));
        assertEquals("reportPerformance fail, reportEvent is empty", errMsg("reportPerformance", "{}"));
        // Nothing was reported in this test, so submitReport finds no cached logs.
        assertEquals("cached logs is empty, no need to upload", errMsg("submitReport", "{}"));
    }

    /**
     * Returns errMsg whether or not the call failed, unlike error in the base class, which
     * requires a failure.
     */
    private String errMsg(String command, String params) throws Exception {
        return opened.call(command, params).result.getString("errMsg");
    }
}
