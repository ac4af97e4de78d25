/*
 * Exercises the v1 MacleSdk static entry against apps on disk and in the activity pool. The
 * OpenedMiniAppBase base provides `opened`, a running "sample" app in a slot activity, so every
 * test starts with one installed, running app. The catalog test sets directory timestamps to fix
 * the recency order. The removal test shows the order the SDK requires: a running app is refused
 * removal until stopAppWithAppIdList has released its slot. The QR test starts from a bare
 * Robolectric activity and reads the Intent it would launch.
 */
package com.huawei.astp.macle.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.huawei.astp.macle.OpenedMiniAppBase;
import com.huawei.astp.macle.manager.ActivityPool;
import com.huawei.astp.macle.sdk.v2.MacleClient;
import com.huawei.astp.macle.store.AppDiskStore;
import com.huawei.astp.macle.store.SharedPrefsStore;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The v1 entry's catalog of installed apps and its stop and remove, with the signed sample app
 * installed and running behind the licence check.
 */
public class MacleSdkTest extends OpenedMiniAppBase {
    /**
     * Resolves the directory through AppDiskStore, so the timestamps set and the existence checks
     * below touch the same files the SDK lists and deletes.
     */
    private static File appDir(String appId) {
        return AppDiskStore.INSTANCE.getAppPath(appId).toFile();
    }

    @Test
    public void theCatalogNamesInstalledAppsNewestFirst() throws Exception {
        MacleSdk.createMacleApp("older", "v1", "1.0.0", "Older");
        // Sample at 2,000,000 ms is newer than older at 1,000,000 ms, so every recency list must
        // put "sample" first.
        appDir("older").setLastModified(1_000_000L);
        appDir("sample").setLastModified(2_000_000L);
        // Resolving the framework path before listing shows that the lists below still hold only
        // the two app ids.
        AppDiskStore.INSTANCE.getFrameworkPath();

        // A limit of 1 keeps only the newest entry, "sample".
        assertEquals(Collections.singletonList("sample"), MacleSdk.getRecentMiniApps(1));
        List<String> recent = MacleClient.getRecentApplets();
        assertEquals(List.of("sample", "older"), recent);
        assertTrue(MacleSdk.hasDownloaded("sample"));
        // "older" has a directory from createMacleApp but no downloaded package, so a directory
        // alone does not count as downloaded.
        assertFalse(MacleSdk.hasDownloaded("older"));
        assertFalse(MacleSdk.hasDownloaded("never"));
        assertEquals("v1", MacleSdk.getMacleAppLatestVersion("sample").getAppInstanceId());
        // An unknown app id yields null rather than an empty version.
        assertNull(MacleSdk.getMacleAppLatestVersion("never"));
    }

    @Test
    public void aRunningAppIsStoppedBeforeItCanBeRemoved() throws Exception {
        Context context = opened.slot.getApplicationContext();
        // While "sample" is running, removal returns false and leaves its directory in place.
        assertFalse(MacleSdk.removeMacleApp(context, "sample"));
        assertTrue(appDir("sample").isDirectory());

        // Writes one storage key so the stop below can be seen clearing the app's "macle.sample"
        // preferences.
        opened.call("setStorage", "{\"key\":\"k\",\"data\":\"v\"}");
        // With the boolean set to true, stopping also empties that storage, as the assertion after
        // it checks.
        MacleSdk.stopAppWithAppIdList(Collections.singletonList("sample"), true, context);
        assertNull(ActivityPool.INSTANCE.findActivityByAppId("sample"));
        assertTrue(new SharedPrefsStore(context, "macle.sample").getAllKeys().isEmpty());

        // Once stopped, the same removal succeeds and deletes the directory, and hasDownloaded
        // turns false.
        assertTrue(MacleSdk.removeMacleApp(context, "sample"));
        assertFalse(appDir("sample").exists());
        assertFalse(MacleSdk.hasDownloaded("sample"));
    }

    @Test
    public void aQrCodeWhoseLaunchPageIsNullOpensNoNamedPage() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MacleSdk.startAppletByQrCode(host, "{\"app_id\":\"sample\",\"app_name\":\"Sample\",\"qr_code_type\":\"experience\","
                + "\"sign\":\"s\",\"launch_page\":null}", null, null);

        // A JSON null launch_page arrives as an empty pageUrl extra, not as the text "null".
        assertEquals("", shadowOf(host).getNextStartedActivity().getStringExtra("pageUrl"));
    }
}
