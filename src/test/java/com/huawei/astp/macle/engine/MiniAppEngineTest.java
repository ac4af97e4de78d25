package com.huawei.astp.macle.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.huawei.astp.macle.R;
import com.huawei.astp.macle.model.MacleAppInfo;
import com.huawei.astp.macle.model.OpenTypeEnum;
import com.huawei.astp.macle.sdk.v2.adapter.DefaultMacleEventHandler;
import com.huawei.astp.macle.sdkimpl.MacleSettingsImpl;
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder;
import com.huawei.astp.macle.store.AppDiskStore;
import com.huawei.astp.macle.store.MacleAppImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The engine of a sample mini-app opened in a plain host screen, past the licence check: the test
 * plays the JS framework and calls the logic layer's bridge the way the framework does.
 */
@RunWith(RobolectricTestRunner.class)
public class MiniAppEngineTest {
    /**
     * Five pages, one of them in the sub subpackage. The tab entries carry an .html suffix, yet
     * the tests below treat both pages/tab/one and pages/tab/one.html as tab pages.
     */
    private static final String CONFIG = "{"
            + "\"entryPagePath\":\"pages/index/index\","
            + "\"pages\":[\"pages/index/index\",\"pages/detail/detail\",\"pages/tab/one\",\"pages/tab/two\",\"sub/pages/a/a\"],"
            + "\"subPackages\":[{\"root\":\"sub\",\"pages\":[\"sub/pages/a/a\"]}],"
            + "\"page\":{},"
            + "\"global\":{\"window\":{\"navigationBarTitleText\":\"Sample\"}},"
            + "\"tabBar\":{\"selectedColor\":\"#FF0000\",\"list\":["
            + "{\"pagePath\":\"pages/tab/one.html\",\"text\":\"One\"},"
            + "{\"pagePath\":\"pages/tab/two.html\",\"text\":\"Two\"}]}"
            + "}";

    private MacleAppImpl app;
    private MiniAppEngine engine;
    private LogicEngine loader;
    private LogicEngine.LogicLayerBridge bridge;
    /**
     * Raised before each bridge call so every call has its own id, which invoke() then looks for
     * in the answer.
     */
    private int callbackId;

    @Before
    public void initSdk() {
        Context context = RuntimeEnvironment.getApplication();
        // Each test starts from a freshly initialised holder with the default event handler and
        // settings.
        SdkInstanceHolder.INSTANCE.init(context, new DefaultMacleEventHandler(), new MacleSettingsImpl());
    }

    /** Opens the stand-in sample mini-app with its framework, with another app-config.json if given. */
    private void open(String config) throws Exception {
        app = new MacleAppImpl(new MacleAppInfo("sample", "Sample", "v1", "1.0.0", "", "", "ACTIVE",
                false, "", "", 5f), OpenTypeEnum.NORMAL_OPEN);
        // Framework and app files are copied before startInGui so the engine finds them when it
        // starts.
        File disk = app.getDiskDir().toFile();
        copy(new File("stubs/data/framework"), new File(disk, "framework"));
        copy(new File("stubs/data/sample-app/app"), new File(disk, "app"));
        // With null the sample's own app-config.json stays.
        if (config != null) {
            write(new File(disk, "app/app-config.json"), config);
        }
        EngineHostActivity host = Robolectric.buildActivity(EngineHostActivity.class).setup().get();
        app.startInGui(host);
        // Runs whatever startInGui queued on the main looper before the engine and loader are
        // read.
        idle();
        engine = app.getEngine();
        loader = (LogicEngine) engine.getLoader();
        // Calling this object directly stands in for the framework's JavaScript calling native
        // code.
        bridge = (LogicEngine.LogicLayerBridge) shadowOf(loader.getWebView()).getJavascriptInterface("logicLayerNative");
    }

    @Test
    public void engineStartsAndTheEntryPageLoadsItsFile() throws Exception {
        open(null);
        // Before SERVICE_READY the logic WebView has only the service page and the loader is not
        // ready.
        assertTrue(shadowOf(loader.getWebView()).getLastLoadedUrl().endsWith("/framework/service/service.html"));
        assertFalse(loader.isReady());

        serviceReady();

        assertTrue(loader.isReady());
        List<BasePage> stack = engine.getViewLayer().getPageStack();
        assertEquals(1, stack.size());
        assertTrue(shadowOf(stack.get(0).getCurrentWebView()).getLastLoadedUrl().endsWith("/app/pages/index/index.html"));
    }

    @Test
    public void aCommandFromTheLogicBridgeReachesItsHandler() throws Exception {
        open(CONFIG);
        serviceReady();
        // In these checks, ", 0, " right after the callback id is what marks a successful answer.
        assertTrue(invoke("setStorage", "{\"key\":\"k\",\"data\":\"v1\"}").contains(", 0, "));
        String answer = invoke("getStorage", "{\"key\":\"k\"}");
        assertTrue(answer, answer.contains(", 0, ") && answer.contains("v1"));
    }

    @Test
    public void navigationChangesThePageStackAndAnswersErrMsg() throws Exception {
        open(CONFIG);
        serviceReady();
        List<BasePage> stack = engine.getViewLayer().getPageStack();

        assertTrue(invoke("navigateTo", "{\"url\":\"pages/detail/detail?id=7\"}").contains("\"errMsg\":\"navigateTo:ok\""));
        assertEquals(2, stack.size());
        assertEquals("pages/detail/detail", stack.get(1).getPagePath());
        assertTrue(shadowOf(stack.get(1).getCurrentWebView()).getLastLoadedUrl().endsWith("/app/pages/detail/detail?id=7"));

        // redirectTo replaces the top page: the stack stays at two and its top becomes index.
        assertTrue(invoke("redirectTo", "{\"url\":\"pages/index/index\"}").contains("\"errMsg\":\"redirectTo:ok\""));
        assertEquals(2, stack.size());
        assertEquals("pages/index/index", stack.get(1).getPagePath());

        assertTrue(invoke("navigateBack", "{\"delta\":1}").contains(", 0, "));
        assertEquals(1, stack.size());

        // After switchTab the stack keeps one page, and that page is a TabPage.
        assertTrue(invoke("switchTab", "{\"url\":\"pages/tab/two\"}").contains("\"errMsg\":\"switchTab:ok\""));
        assertEquals(1, stack.size());
        assertTrue(stack.get(0) instanceof TabPage);

        assertTrue(invoke("reLaunch", "{\"url\":\"pages/detail/detail\"}").contains("\"errMsg\":\"reLaunch:ok\""));
        assertEquals(1, stack.size());
        // One child in the frame shows that the views of the pages reLaunch dropped were removed
        // as well.
        assertEquals(1, engine.getViewLayer().getGui().getFrameLayout().getChildCount());
    }

    @Test
    public void theTabBarShowsItsItemsAndSelectsTheTab() throws Exception {
        open(CONFIG);
        serviceReady();
        invoke("switchTab", "{\"url\":\"pages/tab/two\"}");
        TabBar tabBar = ((TabPage) engine.getViewLayer().getPageStack().get(0)).getTabBar();

        assertEquals(2, tabBar.getTabItemCount());
        // The tab bar's child at index 1 is taken as the row that holds one view per item.
        ViewGroup items = (ViewGroup) tabBar.getChildAt(1);
        assertEquals("One", ((TextView) items.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
        assertEquals("Two", ((TextView) items.getChildAt(1).findViewById(R.id.item_name)).getText().toString());
        assertFalse(items.getChildAt(0).isSelected());
        assertTrue(items.getChildAt(1).isSelected());
        // Index 1 gives the second item's view with the red_dot id, and index 2 is past the two
        // items and gives null.
        assertEquals(R.id.red_dot, tabBar.getItemView(1).getId());
        assertEquals(null, tabBar.getItemView(2));
    }

    @Test
    public void aLegacyPageKeepsFileUrlsFromReadingOtherFiles() throws Exception {
        open(CONFIG);
        // The config is rewritten with type legacy after open. A new engine is then set on the
        // same disk directory and activity, so a WebViewForMiniApp made afterwards sees a legacy
        // app.
        write(new File(app.getDiskDir().toFile(), "app/app-config.json"), CONFIG.replace("{\"entryPagePath\"", "{\"type\":\"legacy\",\"entryPagePath\""));
        app.setEngine(new MiniAppEngine(app.getDiskDir(), app, (EngineHostActivity) engine.getActivity()));
        WebSettings settings = new WebViewForMiniApp("pages/index/index", engine.getActivity()).getSettings();

        assertTrue(settings.getUserAgentString().endsWith("hwminiapp"));
        assertFalse(settings.getAllowFileAccessFromFileURLs());
    }

    @Test
    public void theBackKeyClosesTheTopPageUntilOneIsLeft() throws Exception {
        open(CONFIG);
        serviceReady();
        invoke("navigateTo", "{\"url\":\"pages/detail/detail\"}");

        // Here isViewLayerReady acts as the back key. With two pages it closes the top one and
        // answers true; with one left it answers false and the stack stays as it is.
        assertTrue(engine.isViewLayerReady());
        assertEquals(1, engine.getViewLayer().getPageStack().size());
        assertFalse(engine.isViewLayerReady());
        assertEquals(1, engine.getViewLayer().getPageStack().size());
    }

    @Test
    public void aSubPackagePageLoadsItsAppServiceFirst() throws Exception {
        open(CONFIG);
        serviceReady();
        // The subpackage's app-service.js is written into its store path so that navigating to a
        // sub page has a script to run first.
        File sub = AppDiskStore.INSTANCE.getAppSubPath(app.newStoreKey(), "sub").toFile();
        write(new File(sub, "app-service.js"), "var subLoaded = true;");

        bridge.invoke("navigateTo", "{\"url\":\"sub/pages/a/a\"}", ++callbackId);
        idle();
        // The engine evaluates the subpackage script first and holds the navigation, so the page
        // is not pushed yet.
        assertEquals("var subLoaded = true;", shadowOf(loader.getWebView()).getLastEvaluatedJavascript());
        assertEquals(1, engine.getViewLayer().getPageStack().size());

        // Answering that evaluation lets navigation go on: the page is pushed, and the latest
        // script is the navigateTo answer.
        shadowOf(loader.getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        idle();
        assertEquals(2, engine.getViewLayer().getPageStack().size());
        assertEquals("sub/pages/a/a", engine.getViewLayer().getPageStack().get(1).getPagePath());
        assertTrue(shadowOf(loader.getWebView()).getLastEvaluatedJavascript().contains("\"errMsg\":\"navigateTo:ok\""));
    }

    @Test
    public void navigationRulesRefuseWhatTheyMust() throws Exception {
        open(CONFIG);
        serviceReady();
        List<BasePage> stack = engine.getViewLayer().getPageStack();
        Context context = RuntimeEnvironment.getApplication();

        // An empty URL and an unknown one give the same message. Tab pages refuse navigateTo and
        // redirectTo, other pages refuse switchTab, and navigateBack from a lone page fails.
        assertTrue(invoke("navigateTo", "{\"url\":\"\"}").contains("\"errMsg\":\"page url not found\""));
        assertTrue(invoke("navigateTo", "{\"url\":\"pages/missing/missing\"}").contains("page url not found"));
        assertTrue(invoke("navigateTo", "{\"url\":\"pages/tab/one\"}")
                .contains("navigateTo:fail, " + context.getString(R.string.navigateToIllegal)));
        assertTrue(invoke("redirectTo", "{\"url\":\"pages/tab/one.html\"}")
                .contains("redirectTo:fail, " + context.getString(R.string.redirectToIllegal)));
        assertTrue(invoke("switchTab", "{\"url\":\"pages/detail/detail\"}")
                .contains("switchTab:fail, " + context.getString(R.string.switchTabIllegal)));
        assertTrue(invoke("navigateBack", "{}").contains("navigateBack: " + context.getString(R.string.executeFailed)));
        assertEquals(1, stack.size());

        invoke("navigateTo", "{\"url\":\"pages/detail/detail\"}");
        invoke("navigateTo", "{\"url\":\"pages/detail/detail\"}");
        assertEquals(3, stack.size());
        // A delta past the stack keeps the bottom page.
        assertTrue(invoke("navigateBack", "{\"delta\":5}").contains(", 0, "));
        assertEquals(1, stack.size());
        assertEquals(1, engine.getViewLayer().getGui().getFrameLayout().getChildCount());

        invoke("switchTab", "{\"url\":\"pages/tab/one\"}");
        // With the tab page as the only page, navigateBack fails with a message of its own, unlike
        // the executeFailed answer it gave on the index page.
        assertTrue(invoke("navigateBack", "{}").contains("navigateBack:fail cannot navigate back at first page."));
    }

    private void serviceReady() {
        bridge.notifyNative("SERVICE_READY", "{}");
        idle();
    }

    /** Calls the logic layer's invoke as the framework does and returns the script that answers it. */
    private String invoke(String command, String params) {
        bridge.invoke(command, params, ++callbackId);
        idle();
        String script = shadowOf(loader.getWebView()).getLastEvaluatedJavascript();
        // The answer must carry this call's id, so an answer left over from an earlier call fails
        // here.
        assertTrue(script, script.contains("logicLayer.onInvokeFinished(" + callbackId + ", "));
        return script;
    }

    private static void idle() {
        // Engine work in these tests is queued on the main looper; this runs all of it before the
        // test checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void copy(File from, File to) throws Exception {
        // Walks directories recursively, creating parents and replacing files that already exist.
        if (from.isDirectory()) {
            for (File child : from.listFiles()) {
                copy(child, new File(to, child.getName()));
            }
        } else {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void write(File file, String text) throws Exception {
        // Parents are created first so that paths that do not exist yet, such as a subpackage's,
        // can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
