/*
 * Checks the per-app usage list and the per-app event timeline that AppUsageCollector builds from
 * the apps TrackerFixture installs and from Robolectric's shadow UsageStatsManager. The channel
 * held by the UsageSettings instance decides which byte counts feed each app's total and
 * percentage. For that reason load sets the channel before every read, and the @After method sets
 * it back to SUMMARIZED. The tests pass a range of 0 to the collector, except the month test,
 * which passes 3.
 */
package networkusage;

import static com.evdelia.udxp.datatracker.TrackerFixture.today;
import static org.junit.Assert.assertEquals;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import com.evdelia.udxp.datatracker.TrackerFixture;
import com.evdelia.udxp.datatracker.apis.model.AppData;
import com.evdelia.udxp.datatracker.apis.model.TimeLine;
import com.evdelia.udxp.datatracker.router.DataUsageConfiguration.CHANNEL_NAME;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

import usage.UsageSettings;

@RunWith(RobolectricTestRunner.class)
public class AppUsageCollectorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * UsageSettings is reached through getInstance, so a channel left by one test would be seen by
     * the next unless it is set back here.
     */
    @After
    public void summarized() {
        UsageSettings.getInstance().setChannelName(CHANNEL_NAME.SUMMARIZED);
    }

    /**
     * Sets the channel, then reads the list for range 0 and keys it by package name. If the list
     * held one package twice, only its last entry would survive in the map.
     */
    private Map<String, AppData> load(CHANNEL_NAME channel) {
        UsageSettings.getInstance().setChannelName(channel);
        Map<String, AppData> byPackage = new HashMap<>();
        for (AppData app : AppUsageCollector.getInstance().getAppDataList(context, 0)) {
            byPackage.put(app.packageName, app);
        }
        return byPackage;
    }

    @Test
    public void channelFiguresAndPercentOfTheLargestApp() {
        // The package names and the channel assertions show that the fourth argument is cellular
        // bytes and the fifth is Wi-Fi bytes; b.both has 300 and 200.
        TrackerFixture.install(context)
                .app("a.mobile", "A", 10001, 300, 0, today(0.5), 1000)
                .app("b.both", "B", 10002, 300, 200, today(0.5), 1000)
                .app("c.wifi", "C", 10003, 0, 1000, today(0.5), 1000);

        // Summarized totals are 300, 500 and 1000. Percent is taken of the largest app's total,
        // 1000, which gives 30, 50 and 100.
        Map<String, AppData> summarized = load(CHANNEL_NAME.SUMMARIZED);
        assertEquals(500, summarized.get("b.both").totalUsage);
        assertEquals(300, summarized.get("a.mobile").totalUsage);
        assertEquals(100, summarized.get("c.wifi").usagePercentage);
        assertEquals(50, summarized.get("b.both").usagePercentage);
        assertEquals(30, summarized.get("a.mobile").usagePercentage);
        assertEquals("A", summarized.get("a.mobile").appName);

        // Counting cellular bytes only gives 300, 300 and 0. The largest is 300, so a.mobile is at
        // 100 and c.wifi is at 0.
        Map<String, AppData> cellular = load(CHANNEL_NAME.CELLULAR);
        assertEquals(100, cellular.get("a.mobile").usagePercentage);
        assertEquals(0, cellular.get("c.wifi").usagePercentage);

        // Counting Wi-Fi bytes only, the largest is c.wifi at 1000, so b.both's 200 comes to 20
        // percent.
        Map<String, AppData> wifi = load(CHANNEL_NAME.WIFI);
        assertEquals(20, wifi.get("b.both").usagePercentage);
    }

    @Test
    public void theMonthTakesTheForegroundTimeOfItsOwnDaysOnly() {
        TrackerFixture.install(context).app("m.app", "M", 10001, 300, 0, today(0.5), 1000);
        // The entry lies 90 days back with 5000 ms in the foreground. The duration stays 1000 only
        // if range 3 leaves this entry out.
        long earlier = System.currentTimeMillis() - 90L * 24 * 60 * 60 * 1000;
        shadowOf(context.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("m.app")
                        .setFirstTimeStamp(earlier - 5000).setLastTimeStamp(earlier).setTotalTimeInForeground(5000).build());
        // The cellular channel keeps m.app, which has only cellular bytes.
        UsageSettings.getInstance().setChannelName(CHANNEL_NAME.CELLULAR);

        List<AppData> month = AppUsageCollector.getInstance().getAppDataList(context, 3);

        assertEquals(1000, month.get(0).duration);
    }

    @Test
    public void sessionsPairForegroundWithTheLastBackgroundBeforeAnotherApp() {
        // The events trace to three entries. The foreground at t opens a session, and the repeat
        // at t+500 does not replace it. Of the two backgrounds, t+3000 is kept because it is the
        // last one before "other" comes forward at t+4000. The foreground at t+9000 starts a new
        // entry that has no background.
        TrackerFixture.install(context).app("v.app", "V", 10001, 1, 1, today(0.5), 1000);
        long t = today(0.1);
        ShadowUsageStatsManager events = shadowOf(context.getSystemService(UsageStatsManager.class));
        events.addEvent("v.app", t, UsageEvents.Event.MOVE_TO_FOREGROUND);
        events.addEvent("v.app", t + 500, UsageEvents.Event.MOVE_TO_FOREGROUND);
        events.addEvent("v.app", t + 2000, UsageEvents.Event.MOVE_TO_BACKGROUND);
        events.addEvent("v.app", t + 3000, UsageEvents.Event.MOVE_TO_BACKGROUND);
        events.addEvent("other", t + 4000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        events.addEvent("v.app", t + 9000, UsageEvents.Event.MOVE_TO_FOREGROUND);

        List<TimeLine> timeline = AppUsageCollector.getInstance().getTimeLines(context, "v.app", 0);

        assertEquals(3, timeline.size());
        assertEquals(t, timeline.get(0).timestamp);
        assertEquals(UsageEvents.Event.MOVE_TO_FOREGROUND, timeline.get(0).eventType);
        assertEquals(t + 3000, timeline.get(1).timestamp);
        assertEquals(UsageEvents.Event.MOVE_TO_BACKGROUND, timeline.get(1).eventType);
        // The background entry's duration is (t+3000) - t = 3000, measured from the first
        // foreground.
        assertEquals(3000, timeline.get(1).duration);
        assertEquals("V", timeline.get(1).appName);
        assertEquals(t + 9000, timeline.get(2).timestamp);
    }
}
