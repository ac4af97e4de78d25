/*
 * Checks that commands which need a running mini app fail with fixed error messages when
 * dispatched through ApiManager from a plain screen. A Robolectric activity and a bare frame serve
 * as the GUI. A callback keeps the fail payload and throws on any success. Each table row gives a
 * command, its JSON parameters and the errMsg it must answer.
 */
package com.huawei.astp.macle.api;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import com.huawei.astp.macle.R;
import com.huawei.astp.macle.sdk.MacleGui;
import com.huawei.astp.macle.sdk.MacleJsCallback;
import com.huawei.astp.macle.store.SdkFlowFixture;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** On a plain screen with no mini app, the app-bound APIs answer their own refusal instead of none. */
@RunWith(RobolectricTestRunner.class)
public class WithoutAnAppTest {
    /**
     * Set by the callback's fail and reset before each dispatch. A command that answers nothing
     * leaves it null, so the getString below throws and fails the test.
     */
    private JSONObject fail;

    @BeforeClass
    public static void startStandIn() throws Exception {
        SdkFlowFixture.standIn();
    }

    @Test
    public void appBoundApisRefuse() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout frame = new FrameLayout(screen);
        MacleGui gui = new MacleGui() {
            @Override public Activity getHostActivity() { return screen; }
            @Override public FrameLayout getFrameLayout() { return frame; }
        };
        MacleJsCallback callback = new MacleJsCallback() {
            @Override public void success(JSONObject out) { throw new AssertionError(out.toString()); }
            @Override public void fail(JSONObject out) { fail = out; }
        };
        ApiManager apis = new ApiManager();
        String[][] refusals = {
            {"reportLog", "{\"level\":\"info\",\"log\":\"x\"}", "reportLog fail, app is invalid"},
            {"submitReport", "{}", "submitReport:fail, app is invalid"},
            {"stopGyroscope", "{}", "stopGyroscope:fail " + screen.getString(R.string.gyroscopeSensorHaveNotEnabled)},
            {"close", "{}", "close miniApp fail"},
            {"openSetting", "{}", "get maApp failed"},
        };
        for (String[] refusal : refusals) {
            fail = null;
            // The answer is read right after the call with no waiting, so each command must answer
            // before dispatch returns.
            apis.dispatch(gui, refusal[0], refusal[1], callback);
            // The command name is the assertion message, so a mismatch names its row.
            assertEquals(refusal[0], refusal[2], fail.getString("errMsg"));
        }
    }
}
