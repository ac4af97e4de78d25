package com.huawei.astp.macle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import com.huawei.astp.macle.engine.BasePage;
import com.huawei.astp.macle.engine.BridgeLogger;
import com.huawei.astp.macle.engine.LogicEngine;
import com.huawei.astp.macle.manager.ActivityAppRegistry;
import com.huawei.astp.macle.manager.ActivityPool;
import com.huawei.astp.macle.sdk.MacleResult;
import com.huawei.astp.macle.sdk.MacleSdk;
import com.huawei.astp.macle.store.MacleAppImpl;
import com.huawei.astp.macle.store.SdkFlowFixture;
import com.huawei.astp.macle.ui.MaBaseActivity;
import com.huawei.astp.macle.util.Digests;

import java.security.KeyPair;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.StandInServer;

/**
 * The stubs' sample mini app as the program opens it behind the licence check: its signed package
 * is downloaded from the stand-in through {@link MacleAppImpl#download}, started in a slot activity,
 * and its logic layer reports SERVICE_READY. Tests then play the framework's JS: {@link #call} goes
 * through the logic layer's bridge, {@link #callFromPage} through the page's, and the answer is the
 * script the engine runs back ({@code onInvokeFinished(id, type, json)}).
 * Call {@link SdkFlowFixture#standIn()} in @BeforeClass, before the application starts.
 */
public final class OpenedMiniApp {
    private static int nextCallbackId = 1000;
    public final MacleAppImpl app;
    public final MaBaseActivity slot;
    /** Drives the slot's lifecycle (e.g. destroy()). */
    public final ActivityController<? extends Activity> controller;

    /** An answer to one call: fail is false for success; result is the JSON given to JS; times, how often JS was answered. */
    public static final class Answer {
        public final boolean fail;
        public final JSONObject result;
        public final int times;

        Answer(boolean fail, JSONObject result, int times) {
            this.fail = fail;
            this.result = result;
            this.times = times;
        }

        @Override
        public String toString() {
            return (fail ? "fail " : "success ") + result;
        }
    }

    private OpenedMiniApp(MacleAppImpl app, ActivityController<? extends Activity> controller) {
        this.app = app;
        this.controller = controller;
        this.slot = (MaBaseActivity) controller.get();
    }

    public static OpenedMiniApp open() throws Exception {
        StandInServer standIn = SdkFlowFixture.standIn();
        KeyPair keys = SdkFlowFixture.keyPair();
        MacleAppImpl app = (MacleAppImpl) MacleSdk.createMacleApp("sample", "v1", "1.0.0", "Sample");
        MacleResult installed = app.download(standIn.baseUrl() + SdkFlowFixture.SAMPLE_APP_FILE, SdkFlowFixture.publicKey(keys),
                SdkFlowFixture.sign(Digests.INSTANCE.fileDigest(SdkFlowFixture.dataFile(SdkFlowFixture.SAMPLE_APP_FILE)), keys));
        if (!installed.isSuccess()) {
            throw new AssertionError(installed.info());
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        app.startWithPage(host, "", new JSONObject(), null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        MaBaseActivity slot = (MaBaseActivity) controller.get();
        SdkFlowFixture.waitFor(() -> slot.getMaApp().getEngine() != null);
        OpenedMiniApp opened = new OpenedMiniApp(app, controller);
        opened.logicBridge().notifyNative("SERVICE_READY", "{}");
        FrameLayout frame = slot.findViewById(R.id.mini_program_frame_base);
        SdkFlowFixture.waitFor(() -> frame.getChildCount() > 0);
        return opened;
    }

    public LogicEngine.LogicLayerBridge logicBridge() {
        LogicEngine loader = (LogicEngine) slot.getMaApp().getEngine().getLoader();
        return (LogicEngine.LogicLayerBridge) shadowOf(loader.getWebView()).getJavascriptInterface("logicLayerNative");
    }

    /** The page on top of the page stack. */
    public BasePage page() {
        List<BasePage> stack = slot.getMaApp().getEngine().getViewLayer().getPageStack();
        return stack.get(stack.size() - 1);
    }

    /** Calls a JS API as the logic layer does and waits for its answer. */
    public Answer call(String command, String params) throws InterruptedException {
        int id = nextCallbackId++;
        logicBridge().invoke(command, params, id);
        return await("logicLayer.onInvokeFinished(" + id + ", ");
    }

    /** The page's bridge: what the page's JS calls (invoke, notifyNative). */
    public BasePage.JsBridge pageBridge() {
        return (BasePage.JsBridge) shadowOf(page().getCurrentWebView()).getJavascriptInterface("viewLayerNative");
    }

    /** Calls a JS API as the page's view layer does and waits for its answer. */
    public Answer callFromPage(String command, String params) throws InterruptedException {
        return callFromPage(command, params, () -> { });
    }

    /** As {@link #callFromPage(String, String)}; meanwhile plays the user's or the device's part once the call is in. */
    public Answer callFromPage(String command, String params, Runnable meanwhile) throws InterruptedException {
        int id = nextCallbackId++;
        pageBridge().invoke(command, params, id);
        shadowOf(Looper.getMainLooper()).idle();
        meanwhile.run();
        return await("viewLayer.onInvokeFinished(" + id + ", ");
    }

    /** Waits for the answer to a call made with {@code logicBridge().invoke(command, params, callbackId)}. */
    public static Answer answerTo(int callbackId) throws InterruptedException {
        return await("logicLayer.onInvokeFinished(" + callbackId + ", ");
    }

    /** The scripts the engine ran in the logic layer that start with the prefix, oldest first. */
    public static List<String> scripts(String prefix) {
        return BridgeLogger.INSTANCE.getKeptEntries().stream()
                .filter(e -> e.contains(prefix))
                .map(e -> e.substring(e.indexOf(prefix)))
                .collect(java.util.stream.Collectors.toList());
    }

    private static Answer await(String prefix) throws InterruptedException {
        // A request's preload answer (type 2) may come first; the call's answer is success or fail.
        java.util.function.Supplier<List<String>> answers = () -> scripts(prefix).stream()
                .filter(s -> !s.startsWith(prefix + "2")).collect(java.util.stream.Collectors.toList());
        SdkFlowFixture.waitFor(() -> !answers.get().isEmpty());
        List<String> found = answers.get();
        if (found.isEmpty()) {
            return null;
        }
        String script = found.get(0).substring(prefix.length());
        try {
            return new Answer(script.startsWith("1"), new JSONObject(script.substring(script.indexOf(',') + 1, script.lastIndexOf(')')).trim()),
                    found.size());
        } catch (org.json.JSONException e) {
            throw new AssertionError(script, e);
        }
    }

    /** The slot pool is process-wide: frees the app's slot for the next test. */
    public void close() {
        Class<?> used = ActivityPool.INSTANCE.findActivityByAppId("sample");
        if (used == null) return;
        ActivityPool.INSTANCE.releaseActivity(used.getName());
        ActivityAppRegistry.INSTANCE.unregister(used.getName());
    }
}
