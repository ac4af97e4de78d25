/*
 * Builds per-app network usage lists and foreground timelines from Android's usage and network
 * statistics services. getAppDataList reads foreground stats for the chosen period. Depending on
 * the channel in UsageSettings, it then queries Wi-Fi buckets, mobile buckets or both, folding
 * each bucket into one AppData per package through buildAppData. Finally it scales each app's
 * usage to a percentage of the largest. getTimeLines separately walks usage events for one package
 * and pairs foreground and background events into sessions. The shared instance lives in a static
 * field, so createInstance must run before getInstance returns anything but null.
 */
package networkusage;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.evdelia.udxp.datatracker.apis.model.AppData;
import com.evdelia.udxp.datatracker.apis.model.TimeLine;
import com.evdelia.udxp.datatracker.apis.utils.AppUsageHolder;
import com.evdelia.udxp.datatracker.apis.utils.TimePeriod;
import com.evdelia.udxp.datatracker.apis.utils.UsageUtils;
import usage.UsageSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects the Apps and it's respective usage details along with percentage of data usage.
 * <p>
 * <p>
 * Accumulates the app network usage(for both Wifi and Cellular) for the selected
 * time-period.
 * <p>
 */
public class AppUsageCollector {

    /**
     * Set only by createInstance; it stays null until then, and each createInstance call replaces
     * it.
     */
    private static AppUsageCollector instance = null;

    /**
     * Builds one AppData from a single network bucket, filling either wifiUsage or mobileUsage as
     * isWifi says and leaving the other field at its default. totalUsage is not set here; callers
     * set it after merging buckets.
     */
    private AppData buildAppData(Context context, final PackageManager packageManager, final String packageName,
                                 final Map<String, UsageStats> aggregatedUsageStats,
                                 final NetworkStats.Bucket currentBucket, final boolean isWifi) {
        AppData appData = new AppData();

        // The usage-stats map is keyed by package name; a package missing from it keeps duration
        // at its default and takes the bucket's end time as last used.
        if (aggregatedUsageStats.get(packageName) != null) {
            appData.lastTimeUsed = aggregatedUsageStats.get(packageName).getLastTimeStamp();

            // When no last usage time is set, we set the
            // time stamp with the end time bucket
            if (appData.lastTimeUsed == 0) {
                appData.lastTimeUsed = currentBucket.getEndTimeStamp();
            }

            appData.duration = aggregatedUsageStats.get(packageName).getTotalTimeInForeground();
        } else {
            appData.lastTimeUsed = currentBucket.getEndTimeStamp();
        }

        // The synthetic package name that queryMobileUsage gives tethering traffic has no
        // installed label, so a fixed one is used instead.
        if(packageName.equals("com.tether")){
            appData.appName = "Hotspot and tethering";
        } else{
            appData.appName = UsageUtils.getAppLabel(packageManager, packageName);
        }
        appData.category = UsageUtils.getAppCategory(context, packageName);

        // Received plus sent bytes, e.g. 1,000 received and 500 sent give 1,500.
        long usage = currentBucket.getRxBytes() + currentBucket.getTxBytes();

        if (isWifi) {
            appData.wifiUsage = usage;
        } else {
            appData.mobileUsage = usage;
        }

        appData.icon = UsageUtils.getAppIcon(packageName);
        appData.packageName = packageName;

        return appData;
    }

    /**
     * Returns null until createInstance has been called.
     */
    public static AppUsageCollector getInstance() {
        return instance;
    }

    /**
     * Generates an AppData list with usage relative to the maxUsage and populates the percentage it holds relative to
     * the maximum app usage.
     *
     * @param map Input Map containing the app usage details
     * @param data      Ref to data list
     * @return Returns the application usage list
     */
    private List<AppData> computePercentages(final Map<String, AppData> map, List<AppData> data) {
        if (data == null) {
            data = new ArrayList<AppData>();
        }
        if (map == null) {
            return data;
        }

        // Get the set of all keys - which is the app/package name and iterate them
        Set<String> keys = map.keySet();
        // max starts at zero, so if every app has zero usage no percentage is written and each
        // AppData keeps its previous value.
        float max = 0;
        // The same channel setting that chose the queries picks which usage field is compared
        // here. An unknown channel adds nothing and returns data as passed in.
        switch (UsageSettings.getInstance().getChannelName()) {
            case CELLULAR:
                for (String key : keys) {
                    data.add(map.get(key));

                    if (max <= map.get(key).mobileUsage) {
                        max = map.get(key).mobileUsage;
                    }
                }

                if (max > 0) {
                    // This loop covers the whole data list, so entries the caller put there
                    // beforehand are also scaled against this map's maximum.
                    for (AppData appData : data) {
                        try {
                            // Shares are truncated toward zero: with max 3,000 bytes, an app at
                            // 1,000 gets 33, and the largest app gets exactly 100.
                            appData.usagePercentage = (int) ((float) (((float) appData.mobileUsage / max) * 100.0));
                        } catch (Exception ex) {
                            //do nothing
                        }
                    }
                }

                break;

            case WIFI:
                for (String key : keys) {
                    data.add(map.get(key));

                    if (max <= map.get(key).wifiUsage) {
                        max = map.get(key).wifiUsage;
                    }
                }

                if (max > 0) {
                    for (AppData appData : data) {
                        try {
                            appData.usagePercentage = (int) ((float) (((float) appData.wifiUsage / max) * 100.0));
                        } catch (Exception ex) {
                            //do nothing
                        }
                    }
                }

                break;

            case SUMMARIZED:
                for (String key : keys) {
                    data.add(map.get(key));
                    // In summarized mode totalUsage is mobile plus Wi-Fi bytes for packages in
                    // both maps, and one side's bytes otherwise, as set by getAppDataList.
                    if (max <= map.get(key).totalUsage) {
                        max = map.get(key).totalUsage;
                    }
                }

                if (max > 0) {
                    for (AppData appData : data) {
                        try {
                            appData.usagePercentage = (int) ((float) (((float) appData.totalUsage / max) * 100.0));
                        } catch (Exception ex) {
                            //do nothing
                        }
                    }
                }

                break;

            default:
                break;
        }

        return data;
    }

    /**
     * Queries the network stats manager for wifi usage during the specified time period and
     * returns the accumulated usage per package
     * @param bucketType - Subscriber id passed to the query
     * @param networkStatsManager Ref to NetworkStatsManager Instance
     * @return Returns the usage stats for the subscriber id(wifi/device)
     */
    private Map<String, AppData> queryWifiUsage(Context context, NetworkStatsManager networkStatsManager,
                                                final String bucketType, int index,
                                                final Map<String, UsageStats> uidAggregatedUsageStats) {
        try {
            // The period index maps to a begin and end time in milliseconds that bound the query
            // window.
            long[] timeArr = UsageUtils.getTimeRange(TimePeriod.getSortEnum(index));

            // Callers pass null as bucketType, which goes to querySummary as the subscriber id.
            NetworkStats stats = networkStatsManager.querySummary(ConnectivityManager.TYPE_WIFI, bucketType, timeArr[0], timeArr[1]);

            if (stats == null) {
                return null;
            }

            Map<String, AppData> data = new HashMap<>();
            PackageManager packageManager = context.getPackageManager();

            while (stats.hasNextBucket()) {
                NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                stats.getNextBucket(bucket);

                String packages[];
                // Uid 0 is filed under the package name android instead of being looked up.
                if (bucket.getUid() == 0) {
                    packages = new String[]{"android"};
                } else {
                    packages = packageManager.getPackagesForUid(bucket.getUid());
                }

                // Uids with no packages are skipped; when several packages share a uid, only the
                // first one is credited with the traffic.
                if (packages != null) {
                    final String packageName = packages[0];
                    AppData appData = buildAppData(context, packageManager, packageName, uidAggregatedUsageStats, bucket, true);

                    // Several buckets can resolve to the same package, so earlier bytes are added
                    // before the entry is replaced. For example, buckets of 400 and 600 bytes
                    // leave wifiUsage at 1,000, while the other fields come from the latest
                    // bucket.
                    if (data.containsKey(packageName)) {
                        appData.wifiUsage += data.get(packageName).wifiUsage;
                    }
                    // Only Wi-Fi bytes are known here, so the total equals them; getAppDataList
                    // adds mobile bytes later in summarized mode.
                    appData.totalUsage = appData.wifiUsage;
                    data.put(packageName, appData);
                }
            }
            stats.close();
            return data;
        } catch (RemoteException e) {
            return null;
        }
    }
    /**
     * Walks buckets the same way as queryWifiUsage, but for mobile traffic on one subscriber over
     * range, folding them into data, which is created when null. On a RemoteException or a null
     * result, data is returned as passed in, which is null when called from queryCellularUsage.
     */
    private Map<String, AppData> queryMobileUsage(Context context, NetworkStatsManager networkStatsManager,
                                                  String subscriberID, long[] range, final Map<String, UsageStats> aggregatedUsageStats,
                                                  Map<String, AppData> data) {
        try {
            NetworkStats endNetworkStats = networkStatsManager.querySummary(ConnectivityManager.TYPE_MOBILE, subscriberID, range[0], range[1]);

            if (endNetworkStats != null) {
                if (data == null) {
                    data = new HashMap<>();
                }

                PackageManager packageManager = context.getPackageManager();
                while (endNetworkStats.hasNextBucket()) {
                    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                    endNetworkStats.getNextBucket(bucket);

                    final String packages[];

                    if (bucket.getUid() == 0) {
                        packages = new String[]{"android"};
                    } else if (bucket.getUid() == -5) {
                        packages = new String[]{"com.tether"};
                    } else {
                        // Get all package name registered with the same uid
                        packages = packageManager.getPackagesForUid(bucket.getUid());
                    }

                    if (packages != null) {
                        // Build the appData with provided usage stats and bucket usage if the package in question
                        // is registered.
                        final String packageName = packages[0];
                        AppData appData = buildAppData(context, packageManager, packageName, aggregatedUsageStats, bucket, false);

                        // Compute usage for this package if it belongs to the same uid more than once
                        if (data.containsKey(packageName)) {
                            appData.mobileUsage += data.get(packageName).mobileUsage;
                        }

                        // Only mobile bytes are known at this point; summarized mode adds Wi-Fi
                        // bytes later.
                        appData.totalUsage = appData.mobileUsage;

                        // Add to the data list
                        data.put(packageName, appData);
                    }
                }
                endNetworkStats.close();
            }
        } catch (RemoteException e) {
            //no op
        }

        return data;
    }
    /**
     * Looks up the period's time range and the subscriber id from UsageSettings, then starts
     * queryMobileUsage from no map, so a failed or empty query yields null.
     */
    private Map<String, AppData> queryCellularUsage(Context context, TelephonyManager telephonyManager,
                                                    NetworkStatsManager networkStatsManager, int index,
                                                    final Map<String, UsageStats> uidAggregatedUsageStats) {
        Map<String, AppData> data = null;

        // Get the time range for the selected time period
        long[] timeArr = UsageUtils.getTimeRange(TimePeriod.getSortEnum(index));

        data = queryMobileUsage(context, networkStatsManager, UsageSettings.getInstance().getSubscriberId(),
                timeArr, uidAggregatedUsageStats, null);

        return data;
    }
    /**
     * Replaces the shared instance on every call.
     */
    public static void createInstance() {
        instance = new AppUsageCollector();
    }

    /**
     * Returns List of AppData for a requested time period.
     *
     * @param context     - Service context
     * @param type        - Time period index
     * @return List of AppData
     */
    public List<AppData> getAppDataList(Context context, int type) {
        // Selected keys in the shared holder are reset at the start of every request, before any
        // early return.
        AppUsageHolder.getInstance().clearSelectedKeys();

        List<AppData> data = new ArrayList<>();
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(
                Context.USAGE_STATS_SERVICE);

        // Didn't get usage stats manager
        if (usageStatsManager == null) {
            // Callers get null, not an empty list, when the service is missing.
            return null;
        } else {
            TimePeriod usageSortType = TimePeriod.getSortEnum(type);

            long timeArr[] = UsageUtils.getTimeRange(usageSortType);

            long beginTime = timeArr[0];
            long endTime = timeArr[1];

            // Generate a Map using the package name as the key
            Map<String, UsageStats> uidAggregatedUsageStats = usageStatsManager.queryAndAggregateUsageStats(beginTime, endTime);
            // With no foreground stats for the period the result is null, even if network buckets
            // exist.
            if (uidAggregatedUsageStats == null || uidAggregatedUsageStats.size() <= 0) {
                return null;
            }

            NetworkStatsManager networkStatsManager = (NetworkStatsManager)
                    context.getSystemService(Context.NETWORK_STATS_SERVICE);

            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            Map<String, AppData> usageData;

            switch (UsageSettings.getInstance().getChannelName()) {
                case CELLULAR:
                    usageData = queryCellularUsage(context, telephonyManager, networkStatsManager, type,
                            uidAggregatedUsageStats);

                    return computePercentages(usageData, data);
                case WIFI:
                    usageData = queryWifiUsage(context, networkStatsManager, null, type,
                            uidAggregatedUsageStats);

                    return computePercentages(usageData, data);

                case SUMMARIZED:
                    Map<String, AppData> mobileDataUsed = queryCellularUsage(context, telephonyManager, networkStatsManager, type,
                            uidAggregatedUsageStats);
                    Map<String, AppData> wifiDataUsed = queryWifiUsage(context, networkStatsManager, null, type,
                            uidAggregatedUsageStats);

                    // Merging happens only when both maps have entries. The larger map is walked;
                    // each package found in both gets mobile plus Wi-Fi bytes as totalUsage and is
                    // removed from the smaller map, so putAll then adds only packages unique to
                    // that map. Example: mobile holds A=300 and B=100 and Wi-Fi holds A=200, so A
                    // totals 500 and B stays 100.
                    if (mobileDataUsed != null && mobileDataUsed.size() > 0 && wifiDataUsed != null
                            && wifiDataUsed.size() > 0) {
                        // Sum up the usage - Try to be efficient on memory allocations
                        if (mobileDataUsed.size() > wifiDataUsed.size()) {
                            for (String key : mobileDataUsed.keySet()) {
                                if (wifiDataUsed.containsKey(key)) {
                                    mobileDataUsed.get(key).totalUsage = mobileDataUsed.get(key).mobileUsage
                                            + wifiDataUsed.get(key).wifiUsage;

                                    wifiDataUsed.remove(key); // remove processed entry
                                }
                            }

                            // Packages seen only on Wi-Fi are added as they are, with totalUsage
                            // already equal to their Wi-Fi bytes.
                            mobileDataUsed.putAll(wifiDataUsed);
                        } else {
                            for (String key : wifiDataUsed.keySet()) {
                                if (mobileDataUsed.containsKey(key)) {
                                    wifiDataUsed.get(key).totalUsage = wifiDataUsed.get(key).wifiUsage
                                            + mobileDataUsed.get(key).mobileUsage;

                                    mobileDataUsed.remove(key); // remove processed entry
                                }
                            }

                            wifiDataUsed.putAll(mobileDataUsed);

                            return computePercentages(wifiDataUsed, data);
                        }
                    } else if ((mobileDataUsed == null || mobileDataUsed.size() <= 0)) {
                        return computePercentages(wifiDataUsed, data);
                    }

                    // Reached with the merged mobile map, or with the mobile map alone when the
                    // Wi-Fi map is null or empty.
                    return computePercentages(mobileDataUsed, data);

                default:
                    // An unknown channel returns null, like the other early exits.
                    return null;
            }
        }
    }
    /**
     * Keeps the time and type of a background event in its own object, because getTimeLines reuses
     * a single Event that each getNextEvent call overwrites.
     */
    class UsageEventRecord {
        long timeStamp;
        int eventType;

        UsageEventRecord(UsageEvents.Event event) {
            event.getPackageName();
            event.getClassName();
            timeStamp = event.getTimeStamp();
            eventType = event.getEventType();
        }
    }
    /**
     * @param context       - Service context
     * @param packageName   - Package name of the App
     * @param timePeriodIdx - Time period index
     * @return - List of TimeLines
     */
    public List<TimeLine> getTimeLines(Context context, String packageName, int timePeriodIdx) {
        // Pairs this package's foreground and background events into sessions. The first
        // foreground event with no open session adds a start record with zero duration, and the
        // latest background event waits in offEvent. The session closes only when an event from
        // another package arrives, adding a record whose duration runs from the start to that
        // background event.
        List<TimeLine> timeLineList = new ArrayList<>();

        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(
                Context.USAGE_STATS_SERVICE);

        // Didn't get usage stats manager
        if (usageStatsManager == null) {
            // Returns an empty list rather than null when the service is missing, unlike
            // getAppDataList.
            return timeLineList;
        } else {
            TimePeriod usageSortType = TimePeriod.getSortEnum(timePeriodIdx);

            long[] timeArr = UsageUtils.getTimeRange(usageSortType);

            UsageEvents usageEvents = usageStatsManager.queryEvents(timeArr[0], timeArr[1]);
            // One Event object receives every getNextEvent call, so any value needed after the
            // next call must be read out first.
            UsageEvents.Event event = new UsageEvents.Event();

            long startTime = 0;

            UsageEventRecord offEvent = null;
            // One TimeLine is reused for every record, and its copy() is what goes into the list
            // each time; its longSessionCount only grows during the loop.
            TimeLine timeLine = new TimeLine();
            timeLine.packageName = packageName;
            timeLine.appName = UsageUtils.getAppLabel(context.getPackageManager(), packageName);

            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);

                String tPackageName = event.getPackageName();
                int eventType = event.getEventType();
                long eventTime = event.getTimeStamp();

                if (tPackageName.equals(packageName)) {
                    if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        // A startTime of 0 means no open session, so further foreground events
                        // inside a session are ignored and the first one fixes the start.
                        if (startTime == 0) {
                            timeLine.timestamp = eventTime;
                            timeLine.eventType = eventType;
                            timeLine.duration = 0;

                            timeLineList.add(timeLine.copy());

                            startTime = eventTime;
                        }
                    } else if (eventType == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                        // A background event with no open session is dropped; when several arrive,
                        // the last one before another package's event is the one used.
                        if (startTime > 0)
                        //To avoid duplicate entry
                        {
                            offEvent = new UsageEventRecord(event);
                        }
                    }
                } else {
                    // A session closes at the first event from another package after a background
                    // event; if events run out first, only its start record is in the list.
                    if (offEvent != null && startTime > 0) {
                        timeLine.timestamp = offEvent.timeStamp;
                        timeLine.eventType = offEvent.eventType;
                        // Example: foreground at 10,000 ms and background at 17,500 ms give a
                        // duration of 7,500 ms, which counts as a long session.
                        timeLine.duration = timeLine.timestamp - startTime;

                        // Though this may not happen it's just for safety
                        if (timeLine.duration <= 0) {
                            timeLine.duration = 0;
                        }

                        // Count the sessions that lasted longer than five seconds
                        if (timeLine.duration > 5 * 1000) {
                            timeLine.longSessionCount++;
                        }

                        timeLineList.add(timeLine.copy());

                        // When the app execution is over, we make the offEvent object null
                        offEvent = null;
                        // Resetting startTime lets the next foreground event of this package open
                        // a new session.
                        startTime = 0;
                    }
                }
            }
        }

        return timeLineList;
    }
}
