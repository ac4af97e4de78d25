/*
 * Checks the path from MacleAppImpl.startWithPage to a slot activity. The start records an intent,
 * and the slot it names is an MaBaseActivity that shows its loading view, capsule button and page
 * frame. When the StandInServer refuses the package download, the slot starts ReOpenDialogActivity
 * for the same app id and finishes itself. StandInSdkTest supplies the SDK and server, and
 * tearDown frees the process-wide slot so later tests can use it.
 */
package com.huawei.astp.macle.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.huawei.astp.macle.R;
import com.huawei.astp.macle.model.MacleAppInfo;
import com.huawei.astp.macle.model.OpenTypeEnum;
import com.huawei.astp.macle.store.MacleAppImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** A mini app started past the licence check opens in a slot activity (loading view, capsule, page frame); its refused download opens the reopen dialog. */
public class SlotActivityTest extends StandInSdkTest {
    @After
    public void tearDown() {
        StandInEventHandler.releaseSlot("demoApp");
    }

    @Test
    public void startedAppOpensInASlotWithNavBarTitleAndFrame() throws Exception {
        MacleAppInfo info = new MacleAppInfo();
        info.setId("demoApp");
        info.setName("Demo");
        MacleAppImpl maApp = new MacleAppImpl(info, OpenTypeEnum.NORMAL_OPEN);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        maApp.startWithPage(host, "", new JSONObject(), null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertNotNull(intent);

        // The slot class is read from the intent rather than named in the test.
        Class<? extends Activity> slot = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(slot, intent).setup().get();

        assertTrue(screen instanceof MaBaseActivity);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mini_program_loading_view).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.toolbar_btn).getVisibility());
        assertNotNull(screen.findViewById(R.id.mini_program_frame_base));
        Intent next = null;
        // Polls up to 1000 times, about 10 ms apart, idling the main looper each round so the
        // download result is delivered; if nothing starts, next stays null and the checks below
        // fail.
        for (int i = 0; i < 1000 && next == null; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
            next = shadowOf(screen).getNextStartedActivity();
        }
        // The reopen dialog is started from the slot, not from the host, and carries the same app
        // id.
        assertEquals(ReOpenDialogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("demoApp", next.getStringExtra("appId"));
        assertTrue(screen.isFinishing());
    }
}
