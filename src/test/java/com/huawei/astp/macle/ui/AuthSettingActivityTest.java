/*
 * Tests the auth settings screen of a mini app. Each test starts its own StandInServer,
 * initialises the SDK with StandInEventHandler and multi-process settings, writes an app-auth.json
 * for demoApp holding one allowed camera scope, and replaces ServiceHelper's sender with a Stub
 * that records each updatePermissions call as "activity|permissions". open() launches the screen
 * and idles the main looper until the list has its adapter, since the file is loaded
 * asynchronously. Leaving the screen is what sends changed scopes, so the tests drive pause and
 * stop to check the recorded calls.
 */
package com.huawei.astp.macle.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.huawei.astp.macle.IMessageReceiver;
import com.huawei.astp.macle.IMessageSender;
import com.huawei.astp.macle.R;
import com.huawei.astp.macle.model.CallbackInfo;
import com.huawei.astp.macle.sdkimpl.MacleSettingsImpl;
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder;
import com.huawei.astp.macle.sdkimpl.ServiceHelper;
import com.huawei.astp.macle.store.AppDiskStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.StandInServer;

/** Settings lists the scopes of app-auth.json; leaving it sends the changed scopes, and nothing when none changed. */
@RunWith(RobolectricTestRunner.class)
public class AuthSettingActivityTest {
    /**
     * Started and stopped in each test, unlike the shared server of the other tests.
     */
    private StandInServer server;
    /**
     * One entry per updatePermissions call the Stub receives.
     */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // Set before init, so the event handler created below uses this test's server.
        StandInEventHandler.serverUrl = server.baseUrl();
        Application app = RuntimeEnvironment.getApplication();
        MacleSettingsImpl settings = new MacleSettingsImpl();
        // With multi-process on, the tests expect changed scopes to arrive at the sender set
        // below.
        settings.setUseMultiProcess(true);
        SdkInstanceHolder.INSTANCE.init(app, new StandInEventHandler(), settings);
        // The file sits under demoApp/file; its parent folders must be made before writing.
        File auth = AppDiskStore.INSTANCE.getAppPath("demoApp").child("file").child("app-auth.json").toFile();
        auth.getParentFile().mkdirs();
        Files.write(auth.toPath(), "{\"userId\":\"u\",\"scopeInfo\":[{\"scopeId\":\"scope.camera\",\"scopeName\":\"Camera\",\"result\":\"ALLOW\"}]}".getBytes(StandardCharsets.UTF_8));
        // Only updatePermissions records anything; every other call is a no-op.
        ServiceHelper.INSTANCE.setSender(new IMessageSender.Stub() {
            @Override public void registerReceiver(IMessageReceiver receiver) { }
            @Override public void unregisterReceiver(IMessageReceiver receiver) { }
            @Override public void destroyActivity(String activityClassName) { }
            @Override public void finishActivity(String activityClassName) { }
            @Override public void updatePermissions(String activityClassName, String permissions) { sent.add(activityClassName + "|" + permissions); }
            @Override public void callBackResult(String callbackKey, CallbackInfo callbackInfo, boolean isSuccess) { }
        });
    }

    @After
    public void tearDown() {
        // Clears the Stub so later tests do not send into this list, then stops this test's
        // server.
        ServiceHelper.INSTANCE.setSender(null);
        server.stop();
    }

    private ActivityController<AuthSettingActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthSettingActivity.class)
                .putExtra("appId", "demoApp").putExtra("appName", "Demo").putExtra("activityName", "Slot0");
        ActivityController<AuthSettingActivity> controller = Robolectric.buildActivity(AuthSettingActivity.class, intent).setup();
        ListView list = controller.get().findViewById(R.id.scope_setting_list);
        long deadline = System.currentTimeMillis() + 10_000;
        // If the adapter never appears within 10 seconds the loop gives up and returns, and the
        // test then fails on the missing adapter.
        while (list.getAdapter() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    @Test
    public void switchedScopeIsSentOnLeaving() {
        ActivityController<AuthSettingActivity> controller = open();
        ListView list = controller.get().findViewById(R.id.scope_setting_list);
        // getView builds row 0 on its own, and its switch starts checked because the scope's
        // result is ALLOW.
        SwitchCompat row = list.getAdapter().getView(0, null, list).findViewById(R.id.scope_switch);
        assertTrue(row.isChecked());
        // Unchecking changes the scope to DENY; nothing is sent until the screen is left.
        row.setChecked(false);

        // Pause and stop are enough to send the change, giving "Slot0|scope.camera:DENY".
        controller.pause().stop();

        assertEquals(List.of("Slot0|scope.camera:DENY"), sent);
    }

    @Test
    public void leavingWithoutChangeSendsNothing() {
        // Going all the way to destroy with no switch changed still sends nothing.
        open().pause().stop().destroy();
        assertTrue(sent.isEmpty());
    }

    @Test
    public void emptyAuthFileShowsTheEmptyState() throws Exception {
        // Replaces the file written in setUp with zero bytes.
        Files.write(AppDiskStore.INSTANCE.getAppPath("demoApp").child("file").child("app-auth.json").toFile().toPath(), new byte[0]);
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on other threads, such as the one loading the file, go to the default
        // handler, so one is installed to collect them; it is JVM-wide and is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            AuthSettingActivity screen = open().get();
            // An empty file shows the empty-state layout, hides the content and throws nothing on
            // any thread.
            assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_content_layout).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.content_Layout).getVisibility());
            assertEquals(List.of(), uncaught);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
