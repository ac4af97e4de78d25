/*
 * Opens the detail screen for one fed app on yesterday's page and checks its header and its
 * session timeline. Each test feeds figures through TrackerFixture, opens the screen with the
 * helper at the end, then runs the main looper until the background load has posted its results
 * before reading any view. The second test also binds a second row into a used holder, as
 * recycling would, to check what a reused row keeps.
 */
package com.evdelia.udxp.datatracker.activity;

import static com.evdelia.udxp.datatracker.TrackerFixture.today;
import static com.evdelia.udxp.datatracker.TrackerFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdelia.udxp.datatracker.R;
import com.evdelia.udxp.datatracker.TrackerFixture;
import com.evdelia.udxp.datatracker.apis.utils.AppUsageHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import usage.UsageSettings;

@RunWith(RobolectricTestRunner.class)
public class AppDetailActivityTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheAppAndOneTimelineRowPerSession() {
        // Yesterday's page, so the sessions lie apart whatever the time of day.
        long yesterday = today(0) - 86_400_000L;
        // The first session runs from 10:00 yesterday for 330,000 ms; the second, an hour later,
        // lasts one second, so the timeline gets two rows.
        long start = yesterday + 10 * 3_600_000L;
        long end = start + 330_000;
        TrackerFixture.install(RuntimeEnvironment.getApplication())
                .app("com.example.video", "Video", 10001, 3_000_000, 1_000_000, yesterday + 12 * 3_600_000L, 60_000)
                .session("com.example.video", start, end)
                .session("com.example.video", start + 3_600_000L, start + 3_601_000L);
        Activity activity = openVideoDetailOnYesterdaysPage();
        RecyclerView timeline = activity.findViewById(R.id.timelineRecyclerView);
        // Waits for both rows, for at least one laid-out child and for the header's name, since
        // all of them arrive through posts to the main looper.
        waitFor(() -> timeline.getAdapter().getItemCount() == 2 && timeline.getChildCount() > 0
                && text(activity, R.id.name).equals("Video"));

        assertEquals("Video Details", text(activity, R.id.title));
        // 3,000,000 mobile plus 1,000,000 wifi bytes is 4,000,000, and 4,000,000 / 1024 / 1024
        // shows as 3.81 MB; the duration is the 60,000 ms foreground time given to app(), not the
        // sum of the sessions.
        assertEquals("Data used: 3.81 MB", text(activity, R.id.data_used));
        assertEquals("Duration: 1m 0s", text(activity, R.id.total_times_launched));

        RecyclerView.ViewHolder first = timeline.findViewHolderForAdapterPosition(0);
        SimpleDateFormat clock = new SimpleDateFormat("dd MMM hh:mm aa", Locale.getDefault());
        assertEquals(clock.format(new Date(start)), ((TextView) first.itemView.findViewById(R.id.launch_time)).getText().toString());
        assertEquals(clock.format(new Date(end)), ((TextView) first.itemView.findViewById(R.id.exit_time)).getText().toString());
        // The 330,000 ms between launch and exit shows as 5m 30s.
        assertEquals("5m 30s", ((TextView) first.itemView.findViewById(R.id.usage_time)).getText().toString());
    }

    @Test
    public void aRowReboundToASessionStillInUseShowsNoDuration() {
        // 10:00 yesterday, local time.
        long start = today(0) - 86_400_000L + 10 * 3_600_000L;
        TrackerFixture.install(RuntimeEnvironment.getApplication())
                .app("com.example.video", "Video", 10001, 3_000_000, 1_000_000, start, 60_000)
                .session("com.example.video", start, start + 330_000);
        // The app came back to the front and is still in use: that session has no exit entry.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager.class))
                .addEvent("com.example.video", start + 3_600_000L, UsageEvents.Event.MOVE_TO_FOREGROUND);
        Activity activity = openVideoDetailOnYesterdaysPage();
        RecyclerView timeline = activity.findViewById(R.id.timelineRecyclerView);
        waitFor(() -> timeline.getAdapter().getItemCount() == 2 && timeline.getChildCount() > 0);

        RecyclerView.ViewHolder holder = timeline.findViewHolderForAdapterPosition(0);
        TextView usage = holder.itemView.findViewById(R.id.usage_time);
        assertEquals("5m 30s", usage.getText().toString());
        ((RecyclerView.Adapter) timeline.getAdapter()).bindViewHolder(holder, 1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.in_use),
                ((TextView) holder.itemView.findViewById(R.id.exit_time)).getText().toString());
        assertEquals("", usage.getText().toString());
    }

    private static Activity openVideoDetailOnYesterdaysPage() {
        // The holder and the settings are singletons that outlive a test, so both are set before
        // each opening: the holder to null and zeros, the page index to 1, yesterday's page.
        AppUsageHolder.getInstance().setData(null, 0, 0);
        UsageSettings.getInstance().setPageIndex(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class)
                .putExtra("_packageName", "com.example.video");
        return Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
    }
}
