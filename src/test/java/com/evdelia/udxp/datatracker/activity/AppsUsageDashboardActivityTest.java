package com.evdelia.udxp.datatracker.activity;

import static com.evdelia.udxp.datatracker.TrackerFixture.today;
import static com.evdelia.udxp.datatracker.TrackerFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.evdelia.udxp.datatracker.R;
import com.evdelia.udxp.datatracker.TrackerFixture;
import com.evdelia.udxp.datatracker.apis.utils.UsageUtils;
import com.google.android.material.datepicker.DateSelector;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.TimeZone;

import network.BalanceClient;
import stubs.StandInServer;
import usage.UsageSettings;

/**
 * The fixed 360 by 720 dp screen gives the list room to lay out its rows, which the waits count as
 * children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class AppsUsageDashboardActivityTest {

    @BeforeClass
    public static void standIn() throws Exception {
        // Must run before the application starts, since MainApplication reads the balance base URL
        // property once in onCreate.
        TrackerFixture.startStandIn();
    }

    private static TrackerFixture feed() {
        // Video and Chat are used today, at one half and six tenths of the time since midnight;
        // News an hour before midnight, so on yesterday only. Today's list therefore has two rows
        // and yesterday's one.
        return TrackerFixture.install(RuntimeEnvironment.getApplication())
                .app("com.example.video", "Video", 10001, 3_000_000, 1_000_000, today(0.5), 60_000)
                .app("com.example.chat", "Chat", 10002, 1_000_000, 0, today(0.6), 30_000)
                .app("com.example.news", "News", 10003, 500_000, 0, today(0) - 3_600_000, 10_000);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Activity loaded(int rows) throws Exception {
        Activity activity = TrackerFixture.launchLauncherEntry(RuntimeEnvironment.getApplication());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waits for both the adapter's count and the laid-out children, so
        // findViewHolderForAdapterPosition has rows to return.
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        return activity;
    }

    @Test
    public void listsTodaysAppsByUsageWithTheBalanceAndOpensTheDetail() throws Exception {
        feed();
        Activity activity = loaded(2);
        waitFor(() -> text(activity, R.id.data_value).equals("6.25"));
        assertEquals("GB", text(activity, R.id.data_unit));
        assertEquals("Today", text(activity, R.id.datePicker));

        View first = row(activity, 0);
        assertEquals("Video", text(first, R.id.app_name));
        // Video's 4,000,000 bytes show as 3.81 MB; Chat's 1,000,000 bytes are 976.5625 KB, shown
        // as 976.56 KB.
        assertEquals("3.81 MB", text(first, R.id.data_used));
        assertEquals("Duration: 1m 0s", text(first, R.id.launch_count));
        assertTrue(text(first, R.id.app_time).startsWith("Last launched: "));
        // The bar is relative to the top row: Video 100, Chat 1,000,000 of 4,000,000 bytes, so 25.
        assertEquals(100, ((LinearProgressIndicator) first.findViewById(R.id.progressBar)).getProgress());
        View second = row(activity, 1);
        assertEquals("Chat", text(second, R.id.app_name));
        assertEquals("976.56 KB", text(second, R.id.data_used));
        assertEquals(25, ((LinearProgressIndicator) second.findViewById(R.id.progressBar)).getProgress());

        // Clicking a row must start the detail screen with the row's package in the "_packageName"
        // extra.
        first.performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.example.video", detail.getStringExtra("_packageName"));
    }

    @Test
    public void aFailedBalanceCallShowsTheFailureText() throws Exception {
        StandInServer gone = StandInServer.start();
        gone.stop();
        // Clearing the static instance makes the balance client be made again, so it takes the
        // dead URL from the session id set next.
        ReflectionHelpers.setStaticField(BalanceClient.class, "instance", null);
        UsageSettings.getInstance().setSessionId(gone.baseUrl());
        try {
            feed();
            Activity activity = TrackerFixture.launchLauncherEntry(RuntimeEnvironment.getApplication());
            waitFor(() -> text(activity, R.id.data_value).equals("Balance unavailable"));
            assertEquals(View.GONE, activity.findViewById(R.id.data_unit).getVisibility());
        } finally {
            // Cleared again so later tests don't reuse a client pointed at the stopped server.
            ReflectionHelpers.setStaticField(BalanceClient.class, "instance", null);
        }
    }

    @Test
    public void debugModeAddsTheCategoryStrip() throws Exception {
        // Debug mode lives in the shared settings singleton, so it is switched off again in
        // finally.
        UsageSettings.getInstance().setDebugMode(true);
        try {
            feed();
            Activity activity = loaded(2);
            RecyclerView categories = activity.findViewById(R.id.rvCategory);
            waitFor(() -> categories.getChildCount() == 1);
            assertEquals("Other", text(categories.getChildAt(0), R.id.tvCategoryName));
            // One category, Other, holds today's two apps: 4,000,000 plus 1,000,000 bytes is
            // 5,000,000, shown as 4.77 MB; yesterday's News is not counted.
            assertEquals("4.77 MB", text(categories.getChildAt(0), R.id.tvData));
        } finally {
            UsageSettings.getInstance().setDebugMode(false);
        }
    }

    @Test
    public void periodMenuSwitchesToYesterday() throws Exception {
        feed();
        Activity activity = loaded(2);
        activity.findViewById(R.id.datePicker).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findListView(popup.getContentView());
        // The period menu is a popup list, found by searching its content view; position 1 is
        // Yesterday.
        items.performItemClick(null, 1, items.getItemIdAtPosition(1));

        RecyclerView list = activity.findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("Yesterday", text(activity, R.id.datePicker));
        assertEquals("Yesterday's usage", text(activity, R.id.txtUsage));
        assertEquals("News", text(row(activity, 0), R.id.app_name));
        // Rows on yesterday's page hide the last-launched line.
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.app_time).getVisibility());
    }

    @Test
    public void rangeItemOpensTheDatePickerAndAPickedRangeLoadsPage5WithItsLastDayWhole() throws Exception {
        feed();
        AppsUsageDashboardActivity activity = (AppsUsageDashboardActivity) loaded(2);
        // With null the picker keeps its own selection, which the label check below shows runs
        // from the start of this month to today.
        pickRange(activity, null);
        waitFor(() -> UsageSettings.getInstance().getPageIndex() == 5);
        assertEquals("Usage in range", text(activity, R.id.txtUsage));
        assertEquals(UsageUtils.formatDateRange(MaterialDatePicker.thisMonthInUtcMilliseconds(),
                MaterialDatePicker.todayInUtcMilliseconds()), text(activity, R.id.datePicker));
        // The stored range ends after today's UTC midnight, so the last picked day counts whole
        // rather than being cut at its start.
        assertTrue(UsageSettings.getInstance().getTimeRange()[1] > MaterialDatePicker.todayInUtcMilliseconds());

        // Yesterday alone, as the picker gives it (its UTC midnight twice): News was used then.
        Calendar local = Calendar.getInstance();
        // The picker gives each day as its UTC midnight, so local yesterday's date is set on a
        // cleared UTC calendar and used as both ends.
        local.add(Calendar.DAY_OF_YEAR, -1);
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.clear();
        day.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        pickRange(activity, new Pair<>(day.getTimeInMillis(), day.getTimeInMillis()));
        waitFor(() -> text(activity, R.id.datePicker).equals(UsageUtils.formatDateRange(day.getTimeInMillis(), day.getTimeInMillis())));
        RecyclerView list = activity.findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        // News, used an hour before today's midnight, is the one app expected in that single day.
        assertEquals("News", text(row(activity, 0), R.id.app_name));
    }

    /** Opens the range picker from the period menu and confirms it, with the given days or its own. */
    @SuppressWarnings("unchecked")
    private static void pickRange(AppsUsageDashboardActivity activity, Pair<Long, Long> days) {
        // The earlier picker is remembered so the wait below only passes once a new one has been
        // added.
        Object before = activity.getSupportFragmentManager().findFragmentByTag("DatePicker");
        activity.findViewById(R.id.datePicker).performClick();
        ListView items = findListView(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // Position 4 of the period menu is the range item.
        items.performItemClick(null, 4, items.getItemIdAtPosition(4));
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DatePicker") != null
                && activity.getSupportFragmentManager().findFragmentByTag("DatePicker") != before);
        MaterialDatePicker<?> picker = (MaterialDatePicker<?>) activity.getSupportFragmentManager().findFragmentByTag("DatePicker");
        waitFor(() -> picker.getView() != null);
        if (days != null) {
            ((DateSelector<Pair<Long, Long>>) ReflectionHelpers.getField(picker, "dateSelector")).setSelection(days);
        }
        // Confirming hands the selection to the dashboard, which then loads page 5.
        picker.getView().findViewById(com.google.android.material.R.id.confirm_button).performClick();
    }

    /**
     * Depth-first search that returns the first ListView under view, or null when there is none.
     */
    private static ListView findListView(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findListView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void asksForUsageAccessWhenItIsMissing() throws Exception {
        // Setting the usage-stats app op to ignored makes the dashboard ask for access instead of
        // loading.
        feed().setUsageAccess(false);
        AppsUsageDashboardActivity activity = (AppsUsageDashboardActivity)
                TrackerFixture.launchLauncherEntry(RuntimeEnvironment.getApplication());
        // The sheet is added under its class name as tag, which is how it is found here.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(PermissionBottomSheet.class.getName()) != null);
        PermissionBottomSheet sheet = (PermissionBottomSheet) activity.getSupportFragmentManager()
                .findFragmentByTag(PermissionBottomSheet.class.getName());
        View chip = sheet.getView().findViewById(R.id.ua_settings_button);
        assertNotNull(chip);
        assertEquals("Open settings", ((TextView) chip).getText().toString());
        assertTrue(text(sheet.getView(), R.id.ua_permission_message).contains("NextGen needs usage access"));

        chip.performClick();
        // The settings button must open the system's usage-access settings screen.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
