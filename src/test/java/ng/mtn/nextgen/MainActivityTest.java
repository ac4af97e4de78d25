/*
 * Builds MainActivity on the StandInSdkTest base after creating a demoApp directory under the
 * AppDiskStore root. The test polls the main looper until the status text fills, then checks the
 * first list row and the status message. It then taps that row and polls until a started activity
 * is recorded. tearDown releases the "demoApp" slot, which the tap may have taken, so a later open
 * can use it again.
 */
package ng.mtn.nextgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.astp.macle.store.AppDiskStore;
import com.huawei.astp.macle.ui.MaBaseActivity;
import com.huawei.astp.macle.ui.StandInEventHandler;
import com.huawei.astp.macle.ui.StandInSdkTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher lists the recent mini apps, shows the search refusal as the code reports it, and opens the tapped app in a slot. */
public class MainActivityTest extends StandInSdkTest {
    @After
    public void tearDown() {
        StandInEventHandler.releaseSlot("demoApp");
    }

    @Test
    public void listsRecentAppsAndShowsTheSearchRefusal() throws Exception {
        // Created before setup(), so the directory exists when the activity starts.
        AppDiskStore.INSTANCE.getRootPath().child("demoApp").mkdirs();
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.findViewById(R.id.launcher_applets);
        TextView status = launcher.findViewById(R.id.launcher_status);
        // The status is filled asynchronously. Each pass runs the queued main-looper work and
        // sleeps 10 ms, for at most 10 seconds; on timeout the assertion below reports the
        // still-empty text.
        long deadline = System.currentTimeMillis() + 10_000;
        while (status.getText().length() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("demoApp", list.getAdapter().getItem(0));
        assertEquals("request failed. code = 405", status.getText().toString());
        list.performItemClick(null, 0, 0);
        Intent next = null;
        // At most 500 passes of 10 ms. If nothing starts, next stays null and the check below
        // throws NullPointerException.
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            next = shadowOf(launcher).getNextStartedActivity();
        }
        // Accepts any MaBaseActivity subclass, looked up by the started component's class name.
        assertTrue(MaBaseActivity.class.isAssignableFrom(Class.forName(next.getComponent().getClassName())));
    }
}
