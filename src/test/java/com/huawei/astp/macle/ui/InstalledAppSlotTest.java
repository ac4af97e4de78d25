package com.huawei.astp.macle.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.huawei.astp.macle.OpenedMiniAppBase;
import com.huawei.astp.macle.R;

import org.junit.Test;

/**
 * Behind the licence check: the signed sample app, already installed, opens from the cached copy in
 * its slot; once the logic layer is ready the nav bar shows the app's title over the entry page.
 */
public class InstalledAppSlotTest extends OpenedMiniAppBase {
    @Test
    public void installedAppOpensWithNavBarTitleAndPage() throws Exception {
        MaBaseActivity slot = opened.slot;
        FrameLayout frame = slot.findViewById(R.id.mini_program_frame_base);

        assertEquals(View.GONE, slot.findViewById(R.id.mini_program_loading_view).getVisibility());
        assertEquals(View.VISIBLE, slot.findViewById(R.id.navBar).getVisibility());
        assertEquals("Sample", ((TextView) slot.findViewById(R.id.navigationbar_title)).getText().toString());
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(1, frame.getChildCount());
        assertEquals("pages/index/index", slot.getMaApp().getEngine().getViewLayer().getPageStack().get(0).getPagePath());
    }
}
