package com.huawei.astp.macle.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.huawei.astp.macle.R;
import com.huawei.astp.macle.engine.LogicEngine;
import com.huawei.astp.macle.manager.ActivityAppRegistry;
import com.huawei.astp.macle.manager.ActivityPool;
import com.huawei.astp.macle.sdk.MacleResult;
import com.huawei.astp.macle.sdk.MacleSdk;
import com.huawei.astp.macle.store.MacleAppImpl;
import com.huawei.astp.macle.store.SdkFlowFixture;
import com.huawei.astp.macle.util.Digests;

import java.security.KeyPair;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

/**
 * Behind the licence check: the signed sample app, already installed, opens from the cached copy in
 * its slot; once the logic layer is ready the nav bar shows the app's title over the entry page.
 */
@RunWith(RobolectricTestRunner.class)
public class InstalledAppSlotTest {
    private static StandInServer standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Before the application starts, so the SDK's init points at the stand-in.
        standIn = SdkFlowFixture.standIn();
    }

    @After
    public void releaseSlot() {
        Class<?> slot = ActivityPool.INSTANCE.findActivityByAppId("sample");
        if (slot == null) return;
        ActivityPool.INSTANCE.releaseActivity(slot.getName());
        ActivityAppRegistry.INSTANCE.unregister(slot.getName());
    }

    @Test
    public void installedAppOpensWithNavBarTitleAndPage() throws Exception {
        KeyPair keys = SdkFlowFixture.keyPair();
        MacleAppImpl app = (MacleAppImpl) MacleSdk.createMacleApp("sample", "v1", "1.0.0", "Sample");
        MacleResult installed = app.download(standIn.baseUrl() + SdkFlowFixture.SAMPLE_APP_FILE, SdkFlowFixture.publicKey(keys),
                SdkFlowFixture.sign(Digests.INSTANCE.fileDigest(SdkFlowFixture.dataFile(SdkFlowFixture.SAMPLE_APP_FILE)), keys));
        assertTrue(installed.info(), installed.isSuccess());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        app.startWithPage(host, "", new JSONObject(), null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        MaBaseActivity slot = (MaBaseActivity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        SdkFlowFixture.waitFor(() -> slot.getMaApp().getEngine() != null);
        LogicEngine loader = (LogicEngine) slot.getMaApp().getEngine().getLoader();
        ((LogicEngine.LogicLayerBridge) shadowOf(loader.getWebView()).getJavascriptInterface("logicLayerNative"))
                .notifyNative("SERVICE_READY", "{}");
        FrameLayout frame = slot.findViewById(R.id.mini_program_frame_base);
        SdkFlowFixture.waitFor(() -> frame.getChildCount() > 0);

        assertEquals(View.GONE, slot.findViewById(R.id.mini_program_loading_view).getVisibility());
        assertEquals(View.VISIBLE, slot.findViewById(R.id.navBar).getVisibility());
        assertEquals("Sample", ((TextView) slot.findViewById(R.id.navigationbar_title)).getText().toString());
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(1, frame.getChildCount());
        assertEquals("pages/index/index", slot.getMaApp().getEngine().getViewLayer().getPageStack().get(0).getPagePath());
    }
}
