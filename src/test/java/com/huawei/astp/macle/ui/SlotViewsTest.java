/*
 * Opens "demoApp" into its slot activity before each test, created but not resumed, and checks two
 * views of MaBaseActivity. After changeToInactiveView the inactive view shows its tip text with
 * the app name in the navigation bar. When a success toast follows a "none" toast, the box width
 * must come from the success toast. StandInSdkTest starts the SDK and server, and tearDown
 * releases the slot.
 */
package com.huawei.astp.macle.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.huawei.astp.macle.R;
import com.huawei.astp.macle.model.MacleAppInfo;
import com.huawei.astp.macle.model.OpenTypeEnum;
import com.huawei.astp.macle.store.MacleAppImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The slot's inactive view shows the code's message under the nav bar; a "none" toast's width does not stay on the next toast. */
public class SlotViewsTest extends StandInSdkTest {
    /**
     * setUp casts the started slot to MaBaseActivity, so it fails if the intent names any other
     * activity.
     */
    private MaBaseActivity slot;

    @Before
    public void setUp() throws Exception {
        MacleAppInfo info = new MacleAppInfo();
        info.setId("demoApp");
        info.setName("Demo");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        new MacleAppImpl(info, OpenTypeEnum.NORMAL_OPEN).startWithPage(host, "", new JSONObject(), null);
        Intent intent = shadowOf(host).getNextStartedActivity();
        slot = (MaBaseActivity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create().get();
    }

    @After
    public void tearDown() {
        StandInEventHandler.releaseSlot("demoApp");
    }

    @Test
    public void inactiveViewShowsTheMessage() {
        slot.changeToInactiveView();
        // Idling the main looper runs whatever the call posted before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, slot.findViewById(R.id.inactive_view).getVisibility());
        assertEquals(slot.getString(R.string.macle_mini_program_inactive_tips), ((TextView) slot.findViewById(R.id.error_tips)).getText().toString());
        // The navigation bar keeps the app name given in MacleAppInfo while the inactive view is
        // shown.
        assertEquals("Demo", ((TextView) slot.findViewById(R.id.navigationbar_title)).getText().toString());
    }

    @Test
    public void noneToastWidthIsNotKept() {
        slot.showToast("plain", "none", false, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The toast text's parent is the box whose layout width is checked.
        View box = (View) slot.findViewById(R.id.toastText).getParent();
        int noneWidth = box.getLayoutParams().width;
        slot.showToast("done", "success", false, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected width is 120 dp in pixels, rounded: 120 at density 1.0 or 360 at 3.0. The
        // success toast must reset the box to this width rather than keep the one set for the
        // "none" toast.
        assertEquals(Math.round(120 * slot.getResources().getDisplayMetrics().density), box.getLayoutParams().width);
    }
}
