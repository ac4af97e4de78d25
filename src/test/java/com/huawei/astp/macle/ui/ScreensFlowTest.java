/*
 * Drives the mini-app screens under Robolectric. It opens a mini app into its slot activity and
 * presses back under each exit mode or with a page listener, walks the capsule menu to the detail,
 * more-info, settings and rating screens, reads the image preview's position label, and opens the
 * scan screen. setUp starts a StandInServer and stores its address in
 * StandInEventHandler.serverUrl, and the SDK later reads that address through getServerConfig. The
 * slot pool is process-wide, so tearDown frees the "demoApp" slot and stops the server.
 */
package com.huawei.astp.macle.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.huawei.astp.macle.R;
import com.huawei.astp.macle.listener.BackPressListener;
import com.huawei.astp.macle.listener.ListenerRegistry;
import com.huawei.astp.macle.model.MacleAppInfo;
import com.huawei.astp.macle.model.MenuDialogSettings;
import com.huawei.astp.macle.model.OpenTypeEnum;
import com.huawei.astp.macle.sdk.MiniAppExitMode;
import com.huawei.astp.macle.sdkimpl.MacleSettingsImpl;
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder;
import com.huawei.astp.macle.store.MacleAppImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

/** Back by exit mode; the capsule menu to detail, more info, settings and rating (its refused submit); preview; scan. */
@RunWith(RobolectricTestRunner.class)
public class ScreensFlowTest {
    /**
     * Started fresh before each test and stopped after it; its base URL is what every
     * StandInEventHandler reports as its server config.
     */
    private StandInServer server;
    /**
     * Handed to the SDK through init in openSlot and in the menu and scan tests, so an exit mode
     * set here decides how an open slot handles back.
     */
    private MacleSettingsImpl settings;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // serverUrl is static and read by each new StandInEventHandler, so it has to be set before
        // any test calls SdkInstanceHolder init.
        StandInEventHandler.serverUrl = server.baseUrl();
        settings = new MacleSettingsImpl();
    }

    @After
    public void tearDown() {
        // Frees the pool entry for "demoApp" so the next test can start the same app id again.
        StandInEventHandler.releaseSlot("demoApp");
        server.stop();
    }

    /**
     * Checks the condition, idles the main looper so posted callbacks run, and sleeps 10 ms,
     * repeating for up to 10 000 ms; on timeout it returns quietly and leaves the caller's
     * assertion to fail.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            // Robolectric only runs work posted to the main looper when the looper is idled, so
            // results handed to the main thread appear only here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Initialises the SDK with this test's settings, starts "demoApp" from host through
     * MacleAppImpl, and builds the slot activity from the intent that was recorded; the activity
     * is only created, not started or resumed.
     */
    private Activity openSlot(Activity host) throws Exception {
        SdkInstanceHolder.INSTANCE.init(RuntimeEnvironment.getApplication(), new StandInEventHandler(), settings);
        MacleAppInfo info = new MacleAppInfo();
        info.setId("demoApp");
        info.setName("Demo");
        new MacleAppImpl(info, OpenTypeEnum.NORMAL_OPEN).startWithPage(host, "", new JSONObject(), null);
        // Robolectric does not launch the activity; it records the intent on the host's shadow,
        // and the intent's component names the slot class to build.
        Intent intent = shadowOf(host).getNextStartedActivity();
        Class<? extends Activity> slot = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(slot, intent).create().get();
    }

    @Test
    public void backExitsToTheHostInExitMode() throws Exception {
        // With the settings left at their default, back finishes the slot and starts an intent
        // naming the host's own class, so the host here is an AppCompatActivity whose class name
        // can be checked.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Activity slot = openSlot(host);
        slot.onBackPressed();
        assertTrue(slot.isFinishing());
        Intent back = shadowOf(slot).getNextStartedActivity();
        assertEquals(AppCompatActivity.class.getName(), back.getComponent().getClassName());
    }

    @Test
    public void backHidesInHideMode() throws Exception {
        // In Hide mode back leaves the slot alive instead of finishing it.
        settings.setMiniAppExitMode(MiniAppExitMode.Hide);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Activity slot = openSlot(host);
        slot.onBackPressed();
        assertFalse(slot.isFinishing());
        settings.setMiniAppExitMode(MiniAppExitMode.Exit);
    }

    @Test
    public void pageListenerTakesBackFirst() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Activity slot = openSlot(host);
        // A listener that returns true claims the back press, so the slot does not finish.
        BackPressListener page = () -> true;
        ListenerRegistry.INSTANCE.addReadyListener(page);
        slot.onBackPressed();
        // The registry is a shared singleton, so the listener is removed straight after the press.
        ListenerRegistry.INSTANCE.removeReadyListener(page);
        assertFalse(slot.isFinishing());
    }

    @Test
    public void menuOpensDetailMoreInfoSettingsAndRating() throws Exception {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SdkInstanceHolder.INSTANCE.init(RuntimeEnvironment.getApplication(), new StandInEventHandler(), settings);
        // The menu is built directly on the host rather than from an open slot, so every screen it
        // opens below is started from host.
        MenuDialogManager menu = new MenuDialogManager(host, "demoApp", "Demo", new MenuDialogSettings(true, true, true), SingleProcessBaseActivity.SingleProcessActivity0.class);
        menu.init();
        menu.showDialog();

        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Clicking the title row starts the detail screen; its intent is then built into an
        // activity to check that the app name arrived.
        dialog.findViewById(R.id.title_layout).performClick();
        Intent detailIntent = shadowOf(host).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(MacleMiniAppDetailActivity.class, detailIntent).setup().get();
        assertEquals("Demo", ((TextView) detail.findViewById(R.id.app_name)).getText().toString());
        detail.findViewById(R.id.more_info_layout).performClick();
        Intent moreIntent = shadowOf(detail).getNextStartedActivity();
        Activity more = Robolectric.buildActivity(DetailMoreInfoActivity.class, moreIntent).setup().get();
        assertNotNull(more.findViewById(R.id.update_time));

        // showDialog is called again and the latest dialog fetched before each entry, so every
        // click lands on a freshly shown dialog.
        menu.showDialog();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.menu_setting).performClick();
        assertEquals(AuthSettingActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        menu.showDialog();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.menu_rating).performClick();
        Intent ratingIntent = shadowOf(host).getNextStartedActivity();
        RatingActivity rating = Robolectric.buildActivity(RatingActivity.class, ratingIntent).setup().get();
        ((EditText) rating.findViewById(R.id.rating_text)).setText("nice");
        // The counter shows typed length over the limit: "nice" has 4 characters, giving 4/200.
        assertEquals("4/200", ((TextView) rating.findViewById(R.id.rating_comment_count)).getText().toString());
        rating.findViewById(R.id.rating_star_4).performClick();
        // The upload is refused here, so submit ends in the upload-failed toast; waitFor gives the
        // request time to finish and post that toast.
        rating.findViewById(R.id.submit_rating_button).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(rating.getString(R.string.upload_rating_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void previewShowsPositionOfCount() {
        // currentPosition is zero-based and the label is one-based: position 1 of three images
        // reads 2/3, and moving the pager to item 2 changes it to 3/3.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewImageActivity.class)
                .putExtra("currentPosition", 1)
                .putStringArrayListExtra("images", new ArrayList<>(Arrays.asList("a.png", "b.png", "c.png")));
        Activity preview = Robolectric.buildActivity(PreviewImageActivity.class, intent).setup().get();
        assertEquals("2/3", ((TextView) preview.findViewById(R.id.image_position)).getText().toString());
        ((ViewPager) preview.findViewById(R.id.image_viewpager)).setCurrentItem(2);
        assertEquals("3/3", ((TextView) preview.findViewById(R.id.image_position)).getText().toString());
    }

    @Test
    public void scanScreenOpens() {
        // The SDK is initialised before the scan screen is built; the test checks only that the
        // barcode view exists and the album entry is visible.
        SdkInstanceHolder.INSTANCE.init(RuntimeEnvironment.getApplication(), new StandInEventHandler(), settings);
        Activity scan = Robolectric.buildActivity(ScanCodeActivity.class).setup().get();
        assertNotNull(scan.findViewById(R.id.bv_barcode));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.album).getVisibility());
    }
}
