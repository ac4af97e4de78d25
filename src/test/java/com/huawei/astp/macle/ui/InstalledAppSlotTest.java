/*
 * Checks a mini app opened by the shared base fixture. The first test reads the slot activity: the
 * loading view is hidden, the nav bar shows the app title, and the page frame holds one page whose
 * path is first in the engine's page stack. The second test taps a tab and parses the route notice
 * the logic layer receives from the recorded scripts. It then makes a switchTab call and checks
 * that it adds one more notice of the same kind.
 */
package com.huawei.astp.macle.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.huawei.astp.macle.OpenedMiniApp;
import com.huawei.astp.macle.OpenedMiniAppBase;
import com.huawei.astp.macle.R;
import com.huawei.astp.macle.engine.TabPage;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Behind the licence check: the signed sample app, already installed, opens from the cached copy in
 * its slot; once the logic layer is ready the nav bar shows the app's title over the entry page. A tab
 * tap reports its route to the logic layer as the switchTab API does.
 */
public class InstalledAppSlotTest extends OpenedMiniAppBase {
    @Test
    public void installedAppOpensWithNavBarTitleAndPage() throws Exception {
        // Views are read from the slot of the app the base fixture has already opened, not from a
        // newly built activity.
        MaBaseActivity slot = opened.slot;
        FrameLayout frame = slot.findViewById(R.id.mini_program_frame_base);

        assertEquals(View.GONE, slot.findViewById(R.id.mini_program_loading_view).getVisibility());
        assertEquals(View.VISIBLE, slot.findViewById(R.id.navBar).getVisibility());
        assertEquals("Sample", ((TextView) slot.findViewById(R.id.navigationbar_title)).getText().toString());
        assertEquals(View.VISIBLE, frame.getVisibility());
        // A single child means the frame holds one page view, the entry page.
        assertEquals(1, frame.getChildCount());
        // The engine side must agree with the views: the first page in the view layer's stack is
        // the entry route.
        assertEquals("pages/index/index", slot.getMaApp().getEngine().getViewLayer().getPageStack().get(0).getPagePath());
    }

    @Test
    public void aTabTapReportsTheRouteOnceAsTheSwitchTabApiDoes() throws Exception {
        // This is the start of the script that tells the logic layer about a route change.
        // Counting matching scripts before and after the tap isolates the tap's own notice.
        String route = "logicLayer.onNativeNotify('ON_APP_ROUTE'";
        int before = OpenedMiniApp.scripts(route).size();
        // The tab bar's second child holds the tab items, and item 1 is the second tab, which the
        // assertion below maps to pages/mine/mine.
        ViewGroup items = (ViewGroup) ((TabPage) opened.page()).getTabBar().getChildAt(1);
        items.getChildAt(1).performClick();
        // Runs the work the click posted to the main looper before the scripts are counted again.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> routes = OpenedMiniApp.scripts(route);
        assertEquals(before + 1, routes.size());
        // The JSON payload runs from the first '{' up to the last ')'. For
        // onNativeNotify('ON_APP_ROUTE', {...}) this yields {...} without the closing parenthesis.
        JSONObject tapped = new JSONObject(routes.get(before).substring(routes.get(before).indexOf('{'), routes.get(before).lastIndexOf(')')));
        assertEquals("switchTab", tapped.getString("openType"));
        assertEquals("pages/mine/mine", tapped.getJSONArray("pageStack").getJSONObject(0).getString("path"));
        assertTrue(items.getChildAt(1).isSelected());

        // A direct switchTab call back to the index tab must add exactly one more notice with the
        // same openType, so the tap and the API report alike.
        assertFalse(opened.call("switchTab", "{\"url\":\"pages/index/index\"}").fail);
        routes = OpenedMiniApp.scripts(route);
        assertEquals(before + 2, routes.size());
        assertTrue(routes.get(before + 1).contains("\"openType\":\"switchTab\""));
    }
}
