/*
 * Feeds RefreshCallback a server answer for the already opened sample app and waits, through
 * SdkFlowFixture.waitFor, for the scripts the engine evaluates into the logic layer. When one key
 * pair both signs the package and is published, v2 is installed beside v1, and ON_UPDATE_READY
 * follows the hasUpdate notice. With two different pairs, ON_UPDATE_FAILED is sent and the v2
 * directory, together with the stale version directories, is removed while v1 stays.
 */
package com.huawei.astp.macle.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.huawei.astp.macle.OpenedMiniApp;
import com.huawei.astp.macle.OpenedMiniAppBase;
import com.huawei.astp.macle.model.RsMiniAppInfo;
import com.huawei.astp.macle.presenter.callback.RefreshCallback;
import com.huawei.astp.macle.sdk.MacleJsCallback;
import com.huawei.astp.macle.sdk.MacleSdk;
import com.huawei.astp.macle.store.AppDiskStore;
import com.huawei.astp.macle.store.SdkFlowFixture;
import com.huawei.astp.macle.util.Digests;

import java.io.File;
import java.security.KeyPair;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * Behind the licence check: when the server's answer names a newer package of a running app, the
 * app is told an update exists, the package is downloaded and checked in the background, and the
 * app hears that it is ready, or that it failed.
 */
public class BackgroundUpdateTest extends OpenedMiniAppBase {
    /**
     * Script prefixes that OpenedMiniApp.scripts looks for among the scripts evaluated so far.
     */
    private static final String READY = "logicLayer.onNativeNotify('ON_UPDATE_READY'";
    private static final String FAILED = "logicLayer.onNativeNotify('ON_UPDATE_FAILED'";

    /** A failed update stays pending for the app's next start: not for the next test's. */
    @After
    public void dropPendingUpdate() {
        BackgroundUpdateManager.INSTANCE.removePendingUpdate("sample");
    }

    /** The server's answer for the sample app: version v2, its package signed with keys. */
    private static RsMiniAppInfo latest(KeyPair signer, KeyPair published) throws Exception {
        // The digest field carries a signature made by signer over the package file's digest, and
        // publicKey carries published's key. The two tests differ only in whether these come from
        // one pair.
        String signature = SdkFlowFixture.sign(
                Digests.INSTANCE.fileDigest(SdkFlowFixture.dataFile(SdkFlowFixture.SAMPLE_APP_FILE)), signer);
        JSONObject pkg = new JSONObject().put("filePath", SdkFlowFixture.standIn().baseUrl() + SdkFlowFixture.SAMPLE_APP_FILE)
                .put("digest", signature).put("publicKey", SdkFlowFixture.publicKey(published))
                .put("mappVersionId", "v2").put("mappId", "sample").put("fileType", 0);
        JSONObject app = new JSONObject().put("mappId", "sample").put("mappName", "Sample").put("mappLogo", "")
                .put("status", "ACTIVE").put("version", "2.0.0").put("mappAverageRatings", 5)
                .put("packageInfo", pkg).put("createTime", "").put("ownerName", "");
        // The answer is built as JSON and parsed with Gson, so RsMiniAppInfo is filled through the
        // server's field names.
        return new Gson().fromJson(app.toString(), RsMiniAppInfo.class);
    }

    /**
     * Each installed version has its own directory under the app's path, named by its version id.
     */
    private static File instance(String id) {
        return new File(AppDiskStore.INSTANCE.getAppPath("sample").toFile(), id);
    }

    @Test
    public void aNewerPackageIsInstalledInTheBackgroundAndTheAppToldItIsReady() throws Exception {
        KeyPair keys = SdkFlowFixture.keyPair();
        new RefreshCallback(opened.slot).onAppInfoReceived(latest(keys, keys));
        // The ready notice comes from background work, so the test polls for it instead of idling
        // once.
        SdkFlowFixture.waitFor(() -> !OpenedMiniApp.scripts(READY).isEmpty());

        assertEquals(1, OpenedMiniApp.scripts("logicLayer.onNativeNotify('ON_CHECK_FOR_UPDATE','',{\"hasUpdate\":true})").size());
        assertEquals(1, OpenedMiniApp.scripts(READY).size());
        assertTrue(new File(instance("v2"), "app/app-config.json").isFile());
        assertFalse(BackgroundUpdateManager.INSTANCE.getPendingUpdateIds().contains("sample"));
    }

    @Test
    public void aPackageThatFailsItsCheckIsDroppedAndTheAppToldSo() throws Exception {
        // Two stale version directories with only an app folder, dated one second after the epoch.
        // The failed update is expected to remove them along with v2.
        assertTrue(new File(instance("v0"), "app").mkdirs() && instance("v0").setLastModified(1_000L));
        assertTrue(new File(instance("v00"), "app").mkdirs() && instance("v00").setLastModified(1_000L));
        // Two separate key pairs, so the signature does not match the published key.
        new RefreshCallback(opened.slot).onAppInfoReceived(latest(SdkFlowFixture.keyPair(), SdkFlowFixture.keyPair()));
        SdkFlowFixture.waitFor(() -> !OpenedMiniApp.scripts(FAILED).isEmpty() && !instance("v2").exists() && !instance("v0").exists());

        assertEquals(1, OpenedMiniApp.scripts(FAILED).size());
        assertTrue(OpenedMiniApp.scripts(READY).isEmpty());
        assertFalse(instance("v2").exists());
        assertFalse(instance("v0").exists() || instance("v00").exists());
        // The running version's files are left in place.
        assertTrue(new File(instance("v1"), "app/app-config.json").isFile());
    }

    @Test
    public void askingForAnUpdateEndsInTheLicenceFailure() throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        // Asked through the SDK's event handler, hasUpdate ends in fail here.
        MacleSdk.env().getEventHandler().hasUpdate("sample", "v1", new MacleJsCallback() {
            @Override public void success(JSONObject result) { answer.set("success " + result); }
            @Override public void fail(JSONObject result) { answer.set("fail"); }
        });
        SdkFlowFixture.waitFor(() -> answer.get() != null);

        assertEquals("fail", answer.get());
    }
}
