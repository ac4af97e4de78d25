package com.huawei.astp.macle.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.huawei.astp.macle.OpenedMiniApp;
import com.huawei.astp.macle.OpenedMiniAppBase;
import com.huawei.astp.macle.R;
import com.huawei.astp.macle.store.SdkFlowFixture;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** A scope asked for by a running mini app is answered by that app's own scopes, through its activity. */
public class CheckPermissionAuthTest extends OpenedMiniAppBase {
    @Test
    public void theAppsActivityReachesItsScopesAndAnotherActivityIsRefused() throws Exception {
        opened.logicBridge().invoke("authorize", "{\"scope\":\"scope.camera\"}", 7);
        SdkFlowFixture.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.permission_allow_button).performClick();
        SdkFlowFixture.waitFor(() -> !OpenedMiniApp.scripts("logicLayer.onInvokeFinished(7, ").isEmpty());
        String answer = OpenedMiniApp.scripts("logicLayer.onInvokeFinished(7, ").get(0);
        assertTrue(answer, answer.startsWith("logicLayer.onInvokeFinished(7, 0, ") && answer.contains("permission authorize allow"));

        AtomicReference<JSONObject> refused = new AtomicReference<>();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MacleSdk.checkPermissionAuth(host, "scope.camera", new MacleCallback<JSONObject>() {
            @Override public void onSuccess(JSONObject result) { refused.set(null); }
            @Override public void onFail(JSONObject result) { refused.set(result); }
        });
        assertEquals("app not exist, return", refused.get().getString("reason"));
    }
}
