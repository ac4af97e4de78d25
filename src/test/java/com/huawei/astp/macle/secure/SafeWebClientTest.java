/*
 * Tests the navigation checks of a mini app's web page. A SingleProcessActivity1 instance stands
 * in as the page, and a created app is registered in ActivityAppRegistry under its class name,
 * which is how SafeWebClient and XunMengWebViewClient find the app for that page. Because the
 * registry is a shared singleton, the @After method removes the entry. The white list is filled by
 * calling WhiteListManager's callback directly with a response shaped like the server's.
 */
package com.huawei.astp.macle.secure;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.huawei.astp.macle.engine.XunMengWebViewClient;
import com.huawei.astp.macle.manager.ActivityAppRegistry;
import com.huawei.astp.macle.sdk.MacleSdk;
import com.huawei.astp.macle.store.MacleAppImpl;
import com.huawei.astp.macle.ui.SingleProcessBaseActivity;

import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A mini app's page may leave for http(s) only through its white list, once the list is on. */
@RunWith(RobolectricTestRunner.class)
public class SafeWebClientTest {
    /**
     * Only built, never set up, because the clients need just its class name and a Context.
     */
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

        // Before the list is enabled for the app, any https URL is allowed.
        assertTrue(client.isUriAllowed(Uri.parse("https://anywhere.test/")));

        WhiteListManager.INSTANCE.setWhiteListEnabled("listed", true);
        // The white list travels as a JSON array encoded as a string, nested in two "data" layers,
        // the shape the callback unwraps.
        String whiteList = new JSONArray().put("https://*.allowed.test/").toString();
        String serverData = new JSONObject().put("whiteList", whiteList).toString();
        String body = new JSONObject().put("data", serverData).toString();
        new WhiteListManager.WhiteListCallback("listed").onSuccess(new JSONObject().put("data", body).toString());

        // The wildcard host pattern matches the subdomain pay.allowed.test.
        assertTrue(client.isUriAllowed(Uri.parse("https://pay.allowed.test/checkout")));
        assertFalse(client.isUriAllowed(Uri.parse("https://elsewhere.test/")));
        // The same host over http is refused, because the listed pattern is https.
        assertFalse(client.isUriAllowed(Uri.parse("http://pay.allowed.test/")));
    }

    @Test
    public void anIntentUrlNoActivityHandlesIsConsumedWithoutACrash() {
        ActivityAppRegistry.INSTANCE.register(page.getClass().getName(),
                (MacleAppImpl) MacleSdk.createMacleApp("listed", "v1", "1.0.0", "Listed"));
        // Makes Robolectric throw ActivityNotFoundException when no activity resolves a started
        // intent, as a device would.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri url = Uri.parse("intent://open#Intent;scheme=example;end");
        // Minimal request for a main-frame GET with a user gesture; only getUrl carries data the
        // client reads.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };

        // Returning true means the client consumed the intent URL instead of letting the WebView
        // load it, and the missing activity raised nothing.
        assertTrue(new XunMengWebViewClient(page).shouldOverrideUrlLoading(new WebView(page), request));
    }
}
