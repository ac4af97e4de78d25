package com.evdelia.udxp.datatracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import ng.mtn.nextgen.MainApplication;
import stubs.StandInServer;

/**
 * Test host for the data tracker. It stands in for the device's figures: apps installed in
 * Robolectric's package manager, their usage in its UsageStatsManager shadow, and their bytes served
 * to the real NetworkStatsManager by a fake statistics service registered with Robolectric's service
 * manager (Robolectric has no shadow for it).
 * It also starts the stand-in balance server and lets Retrofit answer on the main thread as on a
 * device.
 */
public final class TrackerFixture {

    /** One app's bytes on one network, used at a time. */
    private static final class Traffic {
        final int uid;
        final boolean wifi;
        final long bytes;
        final long time;

        Traffic(int uid, boolean wifi, long bytes, long time) {
            this.uid = uid;
            this.wifi = wifi;
            this.bytes = bytes;
            this.time = time;
        }
    }

    private final Context context;
    private final List<Traffic> traffic = new ArrayList<>();

    private TrackerFixture(Context context) {
        this.context = context;
    }

    /**
     * Points the balance calls at a stand-in server on 127.0.0.1 unless a caller already has. Call
     * before the application starts (e.g. from @BeforeClass).
     */
    public static void startStandIn() throws IOException {
        if (System.getProperty(MainApplication.BALANCE_BASE_URL) == null) {
            System.setProperty(MainApplication.BALANCE_BASE_URL, StandInServer.start().baseUrl());
        }
    }

    /** Feeds the given application's usage figures from now on. */
    public static TrackerFixture install(Context context) {
        retrofitOnMainThread();
        TrackerFixture fixture = new TrackerFixture(context);
        INetworkStatsSession session = proxy(INetworkStatsSession.class, (method, args) ->
                method.getName().equals("getSummaryForAllUid")
                        ? fixture.summary((NetworkTemplate) args[0], (long) args[1], (long) args[2]) : null);
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class,
                proxy(INetworkStatsService.class, (method, args) ->
                        method.getName().equals("openSessionForUsageStats") ? session : null));
        return fixture;
    }

    /** Retrofit picks its callback thread by the VM's name: a device's main thread for "Dalvik". */
    private static void retrofitOnMainThread() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    public void setUsageAccess(boolean granted) {
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /**
     * Installs an app under uid and records that it used mobileBytes and wifiBytes at time, after
     * foregroundMillis in the foreground.
     */
    public TrackerFixture app(String packageName, String label, int uid, long mobileBytes, long wifiBytes,
                              long time, long foregroundMillis) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).setPackagesForUid(uid, packageName);
        shadowOf(context.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(time - foregroundMillis).setLastTimeStamp(time)
                        .setTotalTimeInForeground(foregroundMillis).build());
        traffic.add(new Traffic(uid, false, mobileBytes, time));
        traffic.add(new Traffic(uid, true, wifiBytes, time));
        return this;
    }

    /** A session of the app from start to end, closed by the launcher coming to the front. */
    public TrackerFixture session(String packageName, long start, long end) {
        ShadowUsageStatsManager usage = shadowOf(context.getSystemService(UsageStatsManager.class));
        usage.addEvent(packageName, start, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent(packageName, end, UsageEvents.Event.MOVE_TO_BACKGROUND);
        usage.addEvent("launcher", end + 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        return this;
    }

    private NetworkStats summary(NetworkTemplate template, long start, long end) {
        boolean wifi = template.getMatchRule() == NetworkTemplate.MATCH_WIFI;
        NetworkStats stats = new NetworkStats(0, traffic.size());
        for (Traffic t : traffic) {
            if (t.wifi == wifi && t.time >= start && t.time <= end) {
                stats.insertEntry(null, t.uid, NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE, t.bytes / 2, 1, t.bytes - t.bytes / 2, 1, 0);
            }
        }
        return stats;
    }

    /** Today's midnight plus the given share of the time since, so it falls within today. */
    public static long today(double share) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long now = System.currentTimeMillis();
        return midnight.getTimeInMillis() + (long) ((now - midnight.getTimeInMillis()) * share);
    }

    /** Starts the activity that the app's launcher entry names, as the launcher would. */
    public static Activity launchLauncherEntry(Context context) throws ClassNotFoundException {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the condition holds (background loads post their results there). */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private interface Answer {
        Object answer(java.lang.reflect.Method method, Object[] args) throws Exception;
    }

    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, method, args) -> answer.answer(method, args)));
    }
}
