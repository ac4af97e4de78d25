/*
 * Calls MacleSdk.checkPermissionAuth with two activities that cannot answer a scope and reads the
 * reason from the reply. A plain activity has no registered app. The SingleProcessActivity2 slot
 * gets an app registered under its class name, but that app was created and never started, so it
 * has no engine.
 */
package com.huawei.astp.macle.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.huawei.astp.macle.manager.ActivityAppRegistry;
import com.huawei.astp.macle.store.MacleAppImpl;
import com.huawei.astp.macle.ui.SingleProcessBaseActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A scope is answered only by a running mini app's own scopes, found through its activity (the
 * answer through the engine is shown by the API tests' authorize); any other activity is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckPermissionAuthTest {
    /**
     * Built but never set up; only its class name matters, because the registry is keyed by it.
     */
    private final Activity slot = Robolectric.buildActivity(SingleProcessBaseActivity.SingleProcessActivity2.class).get();

    @After
    public void unregister() {
        // ActivityAppRegistry.INSTANCE is shared, so the registration is removed after each test
        // to keep it from leaking into others.
        ActivityAppRegistry.INSTANCE.unregister(slot.getClass().getName());
    }

    private static String refusal(Activity activity) throws Exception {
        // Starts as an empty object, so optString gives an empty reason if no callback runs.
        AtomicReference<JSONObject> answer = new AtomicReference<>(new JSONObject());
        MacleSdk.checkPermissionAuth(activity, "scope.camera", new MacleCallback<JSONObject>() {
            @Override public void onSuccess(JSONObject result) { answer.set(result); }
            @Override public void onFail(JSONObject result) { answer.set(result); }
        });
        return answer.get().optString("reason");
    }

    @Test
    public void anActivityWithoutARunningAppIsRefused() throws Exception {
        // A plain Activity has no app registered under its class.
        assertEquals("app not exist, return", refusal(Robolectric.buildActivity(Activity.class).setup().get()));

        // The app is registered but never started, so the check stops at the missing engine.
        ActivityAppRegistry.INSTANCE.register(slot.getClass().getName(), (MacleAppImpl) MacleSdk.createMacleApp("idle", "v1", "1.0.0", "Idle"));
        assertEquals("engine not exist, return", refusal(slot));
    }
}
