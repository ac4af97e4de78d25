/*
 * Drives the v2 MacleClient host API under Robolectric. Each test uses a plain Activity as the
 * host and reads the Intent it would have started through shadowOf, checking the slot class, the
 * openType and the extras. StandInServer is started once through SdkFlowFixture, which also sets
 * the system properties MainApplication reads for its SDK init. ActivityPool and
 * ActivityAppRegistry are INSTANCE singletons that keep their state between tests, so the @After
 * method clears all six slot names. The failures helper hands each test a callback that records
 * only failures.
 */
package com.huawei.astp.macle.sdk.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.huawei.astp.macle.manager.AccessTokenManager;
import com.huawei.astp.macle.manager.ActivityAppRegistry;
import com.huawei.astp.macle.manager.ActivityPool;
import com.huawei.astp.macle.model.CallbackCodeEnum;
import com.huawei.astp.macle.model.CallbackInfo;
import com.huawei.astp.macle.model.MacleAppInfo;
import com.huawei.astp.macle.model.MacleSearchAppletsRequest;
import com.huawei.astp.macle.model.OpenTypeEnum;
import com.huawei.astp.macle.model.RsMiniAppInfo;
import com.huawei.astp.macle.model.SearchAppletResult;
import com.huawei.astp.macle.sdk.MacleCallback;
import com.huawei.astp.macle.sdk.MacleSdk;
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder;
import com.huawei.astp.macle.store.AppDiskStore;
import com.huawei.astp.macle.store.MacleAppImpl;
import com.huawei.astp.macle.store.SdkFlowFixture;
import com.huawei.astp.macle.ui.SingleProcessBaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ng.mtn.nextgen.demo.MacleEventHandlerExd;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StandInServer;

/**
 * The host's calls: init from MainApplication, search (which ends in the stand-in's licence
 * refusal), open by QR code and as a trial, stop and remove, and the running-app limit.
 */
@RunWith(RobolectricTestRunner.class)
public class MacleClientTest {
    /**
     * Static, because it is shared by all tests and its port is compared with the event handler's
     * server config.
     */
    private static StandInServer standIn;
    private Activity host;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Besides starting the server, this call sets the port and framework address properties,
        // which is why the first test can expect this port in the server config.
        standIn = SdkFlowFixture.standIn();
    }

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Slot state held by the singletons would otherwise carry over, and tests such as the QR one
     * expect slot 0 to be free.
     */
    @After
    public void releaseSlots() {
        for (int i = 0; i < 6; i++) {
            String slot = SingleProcessBaseActivity.class.getName() + "$SingleProcessActivity" + i;
            ActivityPool.INSTANCE.releaseActivity(slot);
            ActivityAppRegistry.INSTANCE.unregister(slot);
        }
    }

    /**
     * Builds the nested class name used for slots, for example slot(0) gives
     * SingleProcessBaseActivity's name followed by "$SingleProcessActivity0".
     */
    private static String slot(int i) {
        return SingleProcessBaseActivity.class.getName() + "$SingleProcessActivity" + i;
    }

    /**
     * Adds one callback to out and returns the holder its onFail fills; onSuccess is ignored and a
     * later failure overwrites an earlier one.
     */
    private static AtomicReference<CallbackInfo> failures(List<MacleCallback<CallbackInfo>> out) {
        AtomicReference<CallbackInfo> failure = new AtomicReference<>();
        out.add(new MacleCallback<CallbackInfo>() {
            @Override public void onSuccess(CallbackInfo info) { }
            @Override public void onFail(CallbackInfo info) { failure.set(info); }
        });
        return failure;
    }

    @Test
    public void applicationInitialisesTheOneEnvironmentAgainstTheStandIn() {
        assertTrue(SdkInstanceHolder.INSTANCE.isInitialized());
        assertSame(SdkInstanceHolder.getCurrentInstance(), MacleSdk.env());
        assertTrue(MacleSdk.env().getEventHandler() instanceof MacleEventHandlerExd);
        // The server config is the loopback URL with the port of the server started above, so the
        // SDK talks only to it.
        assertEquals("http://127.0.0.1:" + standIn.getPort(), MacleSdk.env().getEventHandler().getServerConfig());
    }

    @Test
    public void searchEndsInTheLicenceFailure() throws Exception {
        // Two holders, so the wait below ends on either outcome and the assertions can tell which
        // one came.
        AtomicReference<SearchAppletResult> failure = new AtomicReference<>();
        AtomicReference<SearchAppletResult> success = new AtomicReference<>();
        MacleClient.searchApplets(host, new MacleSearchAppletsRequest(null, 1, 10, new ArrayList<>()),
                new MacleCallback<SearchAppletResult>() {
                    @Override public void onSuccess(SearchAppletResult result) { success.set(result); }
                    @Override public void onFail(SearchAppletResult result) { failure.set(result); }
                });
        // Idles the main looper until one callback has fired, or for at most 10 seconds.
        SdkFlowFixture.waitFor(() -> failure.get() != null || success.get() != null);

        assertNull(success.get());
        assertNotNull(failure.get());
        // After the licence refusal no access token is cached; the cache reads as an empty string.
        assertEquals("", AccessTokenManager.INSTANCE.getCacheAccessToken());
    }

    @Test
    public void qrCodeOpensTheAppAsQrCodeInASlotAndABadCodeFails() {
        List<MacleCallback<CallbackInfo>> callbacks = new ArrayList<>();
        AtomicReference<CallbackInfo> failure = failures(callbacks);
        // A complete experience code opens in slot 0 with QRCODE as openType and the code type
        // copied into qrcodeType, without a failure.
        MacleClient.startAppletByQrCode(host,
                "{\"app_id\":\"qr\",\"app_name\":\"Qr\",\"qr_code_type\":\"experience\",\"sign\":\"s\",\"version_id\":\"v9\"}",
                null, callbacks.get(0));

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(slot(0), intent.getComponent().getClassName());
        assertEquals(OpenTypeEnum.QRCODE, intent.getSerializableExtra("openType"));
        assertEquals("experience", intent.getStringExtra("qrcodeType"));
        assertNull(failure.get());

        // A code with only app_id lacks the other fields, so it fails with
        // OPEN_MINI_PROGRAM_APPID_VALID and starts no activity.
        MacleClient.startAppletByQrCode(host, "{\"app_id\":\"qr\"}", null, callbacks.get(0));
        assertEquals(CallbackCodeEnum.OPEN_MINI_PROGRAM_APPID_VALID.getValue(), failure.get().getCode());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void trialOpensTheGivenVersionAsTrial() {
        List<MacleCallback<CallbackInfo>> callbacks = new ArrayList<>();
        failures(callbacks);
        // The trial payload is wrapped in a "data" object; version 2.0.0 is the one opened.
        MacleClient.startTrialApplet(host, "{\"data\":{\"app_id\":\"trial\",\"version\":\"2.0.0\",\"sign\":\"s\"}}",
                new StartInfo("trial"), callbacks.get(0));

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(OpenTypeEnum.TRAIL, intent.getSerializableExtra("openType"));
        // The pool records the app under the same slot class the Intent targets.
        assertEquals(ActivityPool.INSTANCE.findActivityByAppId("trial").getName(), intent.getComponent().getClassName());
    }

    @Test
    public void stopReleasesTheSlotAndRemoveDeletesTheFiles() throws Exception {
        // Robolectric only records the started Intent without creating the activity, so the slot
        // is registered by hand to let stopApplet find the app.
        MacleAppImpl app = (MacleAppImpl) MacleSdk.createMacleApp("gone", "v1", "1.0.0", "Gone");
        app.startWithPage(host, "", new JSONObject(), null);
        String slot = shadowOf(host).getNextStartedActivity().getComponent().getClassName();
        ActivityAppRegistry.INSTANCE.register(slot, app);
        // The instance files live in a "v1" folder under the app's directory.
        File instanceDir = new File(AppDiskStore.INSTANCE.getAppPath("gone").toFile(), "v1");
        assertTrue(instanceDir.isDirectory());

        MacleClient.stopApplet("gone", false);
        assertNull(ActivityPool.INSTANCE.findActivityByAppId("gone"));

        MacleClient.removeApplet(host, "gone");
        // Removal deletes the whole app directory, not just the instance folder.
        assertFalse(instanceDir.getParentFile().exists());
    }

    @Test
    public void startAppletOpensTheNamedPackageAtItsPageAndRefusesAnAppWithoutId() throws Exception {
        List<MacleCallback<CallbackInfo>> callbacks = new ArrayList<>();
        AtomicReference<CallbackInfo> failure = failures(callbacks);
        // Builds the catalog entry through Gson, as a server response would be parsed; packageInfo
        // supplies the instance id and the package URL checked below.
        RsMiniAppInfo info = new Gson().fromJson(new JSONObject().put("mappId", "shop").put("mappName", "Shop")
                .put("mappLogo", "").put("status", "ACTIVE").put("version", "3.0.0").put("createTime", "").put("ownerName", "")
                .put("packageInfo", new JSONObject().put("mappVersionId", "v3").put("mappId", "shop")
                        .put("filePath", standIn.baseUrl() + "shop.zip")).toString(), RsMiniAppInfo.class);
        MacleClient.startApplet(host, info, new JSONObject().put("pageUrl", "pages/detail/detail?id=7"), callbacks.get(0));

        Intent intent = shadowOf(host).getNextStartedActivity();
        MacleAppInfo started = intent.getParcelableExtra("macleAppInfo");
        assertEquals("shop", started.getId());
        assertEquals("v3", started.getInstanceId());
        assertEquals(standIn.baseUrl() + "shop.zip", started.getPackageUrl());
        // The page path gains ".html" before the query: "pages/detail/detail?id=7" becomes
        // "pages/detail/detail.html?id=7".
        assertEquals("pages/detail/detail.html?id=7", intent.getStringExtra("pageUrl"));
        assertEquals(OpenTypeEnum.NORMAL_OPEN, intent.getSerializableExtra("openType"));

        // With no catalog entry, the app name is taken from the mappName page parameter.
        MacleClient.startApplet(host, new StartInfo("named", new JSONObject().put("mappName", "Named")), callbacks.get(0));
        assertEquals("Named", ((MacleAppInfo) shadowOf(host).getNextStartedActivity().getParcelableExtra("macleAppInfo")).getName());
        assertNull(failure.get());

        // An empty app id fails with the same code as the bad QR code and starts nothing.
        MacleClient.startApplet(host, new StartInfo("", new JSONObject()), callbacks.get(0));
        assertEquals(CallbackCodeEnum.OPEN_MINI_PROGRAM_APPID_VALID.getValue(), failure.get().getCode());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void stopAllAndRemoveAllLeaveNoAppButTheFramework() throws Exception {
        for (String appId : new String[]{"one", "two"}) {
            MacleAppImpl app = (MacleAppImpl) MacleSdk.createMacleApp(appId, "v1", "1.0.0", "App");
            app.startWithPage(host, "", new JSONObject(), null);
            // Each started slot is registered by hand so the stop-all below finds both apps.
            ActivityAppRegistry.INSTANCE.register(shadowOf(host).getNextStartedActivity().getComponent().getClassName(), app);
        }
        // Taken before removal, to show the framework directory survives removeAllApplets while
        // both app directories go.
        File framework = AppDiskStore.INSTANCE.getFrameworkPath().toFile();

        MacleClient.stopAllApplets(false);
        assertNull(ActivityPool.INSTANCE.findActivityByAppId("one"));
        assertNull(ActivityPool.INSTANCE.findActivityByAppId("two"));

        MacleClient.removeAllApplets(host);
        assertFalse(AppDiskStore.INSTANCE.getAppPath("one").toFile().exists());
        assertFalse(AppDiskStore.INSTANCE.getAppPath("two").toFile().exists());
        assertTrue(framework.isDirectory());
    }

    @Test
    public void pastTheRunningLimitTheOldestAppIsClosedAndItsSlotReused() throws Exception {
        // Binds the host to a running WorkService before the apps are opened.
        SdkFlowFixture.bindWorkService();

        // Five starts take slots 0 to 4; each slot's entry in the "time" preferences is 100 plus
        // its index, so slot 0 holds the lowest value.
        for (int i = 0; i < 5; i++) {
            MacleSdk.createMacleApp("app" + i, "v1", "1.0.0", "App").startWithPage(host, "", new JSONObject());
            shadowOf(host).getNextStartedActivity();
            // commit writes synchronously, so the values are in place before the next start reads
            // them.
            host.getSharedPreferences("time", Context.MODE_PRIVATE).edit().putLong(slot(i), 100L + i).commit();
        }
        // A sixth start finds every slot taken, closes app0, whose slot time 100 is the lowest,
        // and reuses slot 0 for app5.
        MacleSdk.createMacleApp("app5", "v1", "1.0.0", "App").startWithPage(host, "", new JSONObject());

        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(slot(0), intent.getComponent().getClassName());
        assertEquals(slot(0), ActivityPool.INSTANCE.findActivityByAppId("app5").getName());
        assertNull(ActivityPool.INSTANCE.findActivityByAppId("app0"));
    }

    /**
     * Minimal IStartInfo: instance id and version are always empty; only the app id and page
     * parameters differ between tests.
     */
    private static final class StartInfo implements IStartInfo {
        private final String appId;
        private final JSONObject pageParams;

        StartInfo(String appId) {
            this(appId, new JSONObject());
        }

        StartInfo(String appId, JSONObject pageParams) {
            this.appId = appId;
            this.pageParams = pageParams;
        }

        @Override public String getAppId() { return appId; }
        @Override public String getAppInstanceId() { return ""; }
        @Override public String getAppVersion() { return ""; }
        @Override public JSONObject getPageParams() { return pageParams; }
    }
}
