package com.huawei.astp.macle.secure;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import com.huawei.astp.macle.manager.ActivityAppRegistry;
import com.huawei.astp.macle.sdk.MacleSdk;
import com.huawei.astp.macle.store.MacleAppImpl;
import com.huawei.astp.macle.ui.SingleProcessBaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A mini app's page may leave for http(s) only through its white list, once the list is on. */
@RunWith(RobolectricTestRunner.class)
public class SafeWebClientTest {
    private final Activity page = Robolectric.buildActivity(SingleProcessBaseActivity.SingleProcessActivity1.class).get();

    @After
    public void unregister() {
        ActivityAppRegistry.INSTANCE.unregister(page.getClass().getName());
    }

    @Test
    public void whiteListDecidesHttpUrlsOnlyWhenEnabled() throws Exception {
        MacleAppImpl app = (MacleAppImpl) MacleSdk.createMacleApp("listed", "v1", "1.0.0", "Listed");
        ActivityAppRegistry.INSTANCE.register(page.getClass().getName(), app);
        SafeWebClient client = new SafeWebClient(page);

        assertTrue(client.isUriAllowed(Uri.parse("https://anywhere.test/")));

        WhiteListManager.INSTANCE.setWhiteListEnabled("listed", true);
        String whiteList = new JSONArray().put("https://*.allowed.test/").toString();
        String serverData = new JSONObject().put("whiteList", whiteList).toString();
        String body = new JSONObject().put("data", serverData).toString();
        new WhiteListManager.WhiteListCallback("listed").onSuccess(new JSONObject().put("data", body).toString());

        assertTrue(client.isUriAllowed(Uri.parse("https://pay.allowed.test/checkout")));
        assertFalse(client.isUriAllowed(Uri.parse("https://elsewhere.test/")));
        assertFalse(client.isUriAllowed(Uri.parse("http://pay.allowed.test/")));
    }
}
