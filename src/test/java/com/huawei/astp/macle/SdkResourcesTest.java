/*
 * Builds a plain AppCompatActivity under Robolectric, so the SDK's resources resolve under the app
 * theme. It checks that every listed layout inflates into a FrameLayout root with at least one
 * child. It also checks that three drawables load, two of them as the exact drawable classes the
 * SDK code casts them to.
 */
package com.huawei.astp.macle;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SDK's screens inflate with the app theme, and the drawables the code casts have the types it casts to. */
@RunWith(RobolectricTestRunner.class)
public class SdkResourcesTest {

    /**
     * Only the layouts in this list are checked, so a layout added to the SDK is covered once it
     * is added here.
     */
    private static final int[] LAYOUTS = {
        R.layout.action_sheet_dialog, R.layout.activity_detail_more_info,
        R.layout.activity_macle_base, R.layout.activity_macle_embeded_web, R.layout.activity_macle_mini_app_detail,
        R.layout.activity_permission_setting, R.layout.activity_preview_image, R.layout.activity_rating, R.layout.activity_scan_qrcode,
        R.layout.choose_image_dialog, R.layout.macle_reopen_dialog, R.layout.menu_item, R.layout.page,
        R.layout.page_inactive, R.layout.permission_dialog, R.layout.permission_item,
        R.layout.permission_multi_dialog, R.layout.scope_setting_list_item, R.layout.show_modal,
        R.layout.show_toast, R.layout.tab_item, R.layout.toolbar_menu, R.layout.toolbar_menu_item,
    };

    @Test
    public void everyLayoutInflatesWithTheAppTheme() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        for (int layout : LAYOUTS) {
            FrameLayout root = new FrameLayout(activity);
            // With attachToRoot true the inflated view is added to root, so a layout that yields
            // nothing leaves root empty and fails the check below.
            activity.getLayoutInflater().inflate(layout, root, true);
            // The failure message is the layout's resource entry name, so a failing layout is
            // named in the report.
            assertTrue(activity.getResources().getResourceEntryName(layout), root.getChildCount() > 0);
        }
    }

    @Test
    public void castDrawablesHaveTheirTypes() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertTrue(activity.getDrawable(R.drawable.loading_animation) instanceof AnimationDrawable);
        assertTrue(activity.getDrawable(R.drawable.macle_capsule_bg) instanceof GradientDrawable);
        // The marker drawable is only checked to load, with no type asserted.
        assertNotNull(activity.getDrawable(R.drawable.marker));
    }
}
