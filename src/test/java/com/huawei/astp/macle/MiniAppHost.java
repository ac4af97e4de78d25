package com.huawei.astp.macle;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.RuntimeEnvironment;

import com.huawei.astp.macle.engine.LogicEngine;
import com.huawei.astp.macle.engine.MiniAppEngine;
import com.huawei.astp.macle.manager.ActivityAppRegistry;
import com.huawei.astp.macle.sdk.MacleGui;
import com.huawei.astp.macle.sdk.MacleJsCallback;
import com.huawei.astp.macle.sdk.MacleSdk;
import com.huawei.astp.macle.sdk.v2.MacleAppConfigBuilder;
import com.huawei.astp.macle.sdk.v2.MacleClient;
import com.huawei.astp.macle.store.MacleAppImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import stubs.StandInServer;

/**
 * A host screen running one mini app's engine. The SDK is started against the stand-in server the
 * way a host app starts it; the app's package holds one page.
 */
public class MiniAppHost extends AppCompatActivity implements MacleGui {
    private static StandInServer server;
    public FrameLayout frame;
    public MacleAppImpl app;
    public MiniAppEngine engine;

    /** What the mini program's last callback was told. */
    public static class Answer implements MacleJsCallback {
        public JSONObject success;
        public JSONObject fail;
        @Override public void success(JSONObject out) { success = out; }
        @Override public void fail(JSONObject out) { fail = out; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        frame = new FrameLayout(this);
        setContentView(frame);
    }

    @Override public Activity getHostActivity() { return this; }
    @Override public FrameLayout getFrameLayout() { return frame; }

    public static StandInServer initSdk() throws Exception {
        if (server == null) {
            server = StandInServer.start(0, StandInServer.defaultDataDir());
        }
        Context context = RuntimeEnvironment.getApplication();
        MacleClient.init(context, MacleAppConfigBuilder.builder.withServerHost("http://127.0.0.1")
            .withServerPort(server.getPort()).withLogReportSwitch(true).build(), null);
        return server;
    }

    /** Starts the SDK, then the app's engine in a new host, and opens its page. */
    public static MiniAppHost start(String appId) throws Exception {
        initSdk();
        MiniAppHost host = Robolectric.buildActivity(MiniAppHost.class).setup().get();
        host.app = (MacleAppImpl) MacleSdk.createMacleApp(appId, appId + "-1", "1.0.0", "Demo");
        File appDir = new File(host.app.getDiskDir().toFile2(), "app");
        appDir.mkdirs();
        Files.write(new File(appDir, "app-config.json").toPath(), ("{\"entryPagePath\":\"pages/index\","
            + "\"pages\":[\"pages/index\"],\"page\":{},\"global\":{\"window\":{}}}").getBytes(StandardCharsets.UTF_8));
        host.engine = new MiniAppEngine(host.app.getDiskDir(), host.app, host);
        host.app.setEngine(host.engine);
        ActivityAppRegistry.INSTANCE.register(MiniAppHost.class.getName(), host.app);
        host.engine.getViewLayer().openPage("pages/index");
        idle();
        return host;
    }

    /** The last script the logic layer was given: where the engine's events reach the framework. */
    public String lastLogicScript() {
        WebView logic = ((LogicEngine) engine.getLoader()).getWebView();
        return Shadows.shadowOf(logic).getLastEvaluatedJavascript();
    }

    public static void idle() {
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (work from other threads posts to it). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }
}
