/*
 * Runs as a main program. It starts StandInServer, points MainApplication at it through system
 * properties, then has JUnitCore run the nested Robolectric class Screens. Each Screens method
 * builds screens, prints their visible texts and saves a PNG through show. Without --mini-app only
 * launcherEntryAndAppDetail runs; with it, every method runs, sorted by name. Failures are
 * printed, the server is stopped, and the exit status is 0 only when the run succeeded. The
 * properties are set before the run, because Robolectric creates the application inside it.
 */
package ng.mtn.nextgen;

import static com.evdelia.udxp.datatracker.TrackerFixture.today;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdelia.udxp.datatracker.TrackerFixture;

import com.huawei.astp.macle.OpenedMiniApp;
import com.huawei.astp.macle.store.SdkFlowFixture;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.manipulation.Filter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

import static org.robolectric.Shadows.shadowOf;

import stubs.StandInServer;

/**
 * Starts the app under Robolectric, its host here: the stand-in server on 127.0.0.1, then the
 * application (MainApplication) and its launcher entry, printing what each screen shows and saving
 * a screenshot of it under target/. Run:
 * mvn -q -o test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=ng.mtn.nextgen.RunApp
 * With -Dexec.args=--mini-app it also opens the sample mini app, put in place behind the licence
 * check through the SDK's own download, and calls host APIs through the engine's bridge.
 */
public final class RunApp {

    public static void main(String[] args) throws Exception {
        // Robolectric would otherwise download its pre-instrumented android-all jar.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Started first, so its URL and port are known when the properties below are set.
        StandInServer standIn = StandInServer.start();
        // The keys are MainApplication's own constants.
        System.setProperty(MainApplication.BALANCE_BASE_URL, standIn.baseUrl());
        System.setProperty(MainApplication.MACLE_SERVER_PORT, String.valueOf(standIn.getPort()));
        System.out.println("Stand-in server at " + standIn.baseUrl());
        // Only the exact argument "--mini-app" turns this on.
        boolean miniApp = Arrays.asList(args).contains("--mini-app");
        if (miniApp) {
            // Prints the base URL of the server that SdkFlowFixture gives for the signed packages.
            System.out.println("Stand-in server with the signed packages at " + SdkFlowFixture.standIn().baseUrl());
        }
        // Matches this one method's description, so the filter leaves only the launcher run.
        Request screens = Request.aClass(Screens.class).filterWith(Filter.matchMethodDescription(
                Description.createTestDescription(Screens.class, "launcherEntryAndAppDetail")));
        // Sorting by method name puts launcherEntryAndAppDetail before sampleMiniAppCallsHostApis
        // ('l' before 's').
        Result result = new JUnitCore().run(miniApp ? Request.aClass(Screens.class).sortWith(
                Comparator.comparing(Description::getMethodName)) : screens);
        result.getFailures().forEach(failure -> System.out.println(failure.getTestHeader() + " failed: " + failure.getTrace()));
        // The server is stopped before the exit below ends the JVM.
        standIn.stop();
        // Robolectric leaves threads running that would keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The screens, one method each, in the order they run. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h720dp")
    public static class Screens {

        @Test
        public void launcherEntryAndAppDetail() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            // Installs three apps and two sessions for com.example.video. These give the dashboard
            // its rows and the detail screen its timeline.
            TrackerFixture.install(context)
                    .app("com.example.video", "Video", 10001, 52_000_000, 18_000_000, today(0.7), 2_400_000)
                    .app("com.example.chat", "Chat", 10002, 6_500_000, 2_000_000, today(0.8), 900_000)
                    .app("com.example.maps", "Maps", 10003, 3_100_000, 0, today(0.5), 600_000)
                    .session("com.example.video", today(0.3), today(0.35))
                    .session("com.example.video", today(0.6), today(0.7));

            Activity dashboard = TrackerFixture.launchLauncherEntry(context);
            RecyclerView apps = dashboard.findViewById(com.evdelia.udxp.datatracker.R.id.recycler);
            TextView header = dashboard.findViewById(com.evdelia.udxp.datatracker.R.id.data_value);
            // Waits for one row per installed app and for header text.
            TrackerFixture.waitFor(() -> apps.getChildCount() == 3 && header.getText().length() > 0);
            show("Launcher entry: " + dashboard.getClass().getSimpleName(), dashboard, "dashboard.png");

            apps.getChildAt(0).performClick();
            // The click only records the intent in the shadow. The detail activity is then built
            // by hand from that intent's class, with the intent itself, so its extras reach the
            // activity.
            Intent next = shadowOf(dashboard).getNextStartedActivity();
            Activity detail = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            RecyclerView timeline = detail.findViewById(com.evdelia.udxp.datatracker.R.id.timelineRecyclerView);
            TrackerFixture.waitFor(() -> timeline.getChildCount() > 0);
            show("Tapped the first app: " + detail.getClass().getSimpleName(), detail, "app_detail.png");
        }

        @Test
        public void sampleMiniAppCallsHostApis() throws Exception {
            // Opens the sample mini app in a slot activity, which show then draws like any other
            // screen.
            OpenedMiniApp opened = OpenedMiniApp.open();
            show("Sample mini app in " + opened.slot.getClass().getSimpleName(), opened.slot, "mini_app.png");
            // Each API is called with an empty JSON object, and its answer is printed.
            for (String api : new String[]{"getAppInfo", "getLocale", "checkmethod"}) {
                System.out.println("  " + api + " answers: " + opened.call(api, "{}"));
            }
            opened.close();
        }
    }

    /** Prints the texts the activity's window shows, top to bottom, and saves it as target/png. */
    static void show(String title, Activity activity, String png) throws Exception {
        // The decor view must already be laid out: Bitmap.createBitmap throws
        // IllegalArgumentException for a width or height of 0.
        System.out.println();
        System.out.println("== " + title);
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must exist, or
        // FileOutputStream throws FileNotFoundException.
        File file = new File("target", png);
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("-- screenshot: " + file.getPath());
    }

    /**
     * Walks the tree depth first in drawing order. A view that is not VISIBLE is skipped together
     * with its whole subtree, and empty texts are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
