package com.huawei.astp.macle.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Calls answer on their error paths: reporting and app-bound APIs without an app, bars without a page, abort. */
@RunWith(RobolectricTestRunner.class)
public class ReportingAndPageApisTest {
    private final ApiHost host = Robolectric.buildActivity(ApiHost.class).setup().get();

    @Test
    public void reportingAnswersWithoutAnApp() throws Exception {
        assertEquals("reportLog fail, app is invalid", host.call("reportLog", "{\"level\":\"info\",\"log\":\"x\"}").getString("errMsg"));
        assertEquals("reportPerformance fail, reportEvent is empty", host.call("reportPerformance", "{}").getString("errMsg"));
        assertEquals("submitReport:fail, app is invalid", host.call("submitReport", "{}").getString("errMsg"));
        assertNull(host.success);
    }

    @Test
    public void networkAbortAnswersBothWays() throws Exception {
        assertEquals("MaDownload:ok", host.call("networkAbort", "{\"taskId\":\"t1\"}").getString("errMsg"));
        host.call("networkAbort", "{}");
        assertNotNull(host.fail);
    }

    @Test
    public void barsAndPageStyleFailWithoutAPage() throws Exception {
        String[] calls = {"showTabBar", "hideTabBar", "showTabBarRedDot", "hideTabBarRedDot", "setTabBarItem",
                "setTabBarStyle", "setNavigationBarTitle", "stopGyroscope"};
        for (String name : calls) {
            host.call(name, "{\"index\":0,\"title\":\"t\"}");
            assertNotNull(name, host.fail);
        }
    }

    @Test
    public void lifecycleAndAppBoundApisWithoutAnApp() throws Exception {
        assertEquals("{}", host.call("exitMiniProgram", "{}").toString());
        assertEquals(true, host.isFinishing());
        assertEquals("get maApp failed", host.call("openSetting", "{}").getString("errMsg"));
        assertEquals("close miniApp fail", host.call("close", "{}").getString("errMsg"));
        assertEquals("getImageInfo: fail", host.call("getImageInfo", "{\"src\":\"a.png\"}").getString("errMsg"));
        assertEquals("saveBase64Image: fail, params error", host.call("saveBase64Image", "{}").getString("errMsg"));
        assertEquals("gotoBrowser fail, openUrl empty", host.call("gotoBrowser", "{}").getString("errMsg"));
        assertNull(host.success);
    }
}
