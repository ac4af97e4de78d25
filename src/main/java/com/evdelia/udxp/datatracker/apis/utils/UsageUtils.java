package com.evdelia.udxp.datatracker.apis.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import core.ContextProvider;
import usage.UsageSettings;

/**
 * Formatting of sizes, durations and dates, app labels, categories and icons, and the time range
 * of each period.
 */
public final class UsageUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private UsageUtils() {
    }

    /**
     * Bytes as number and unit, in steps of 1024 with at most two decimals: 1536 gives "1.5", "KB".
     */
    public static String[] formatSizeParts(long bytes) {
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new String[]{new DecimalFormat("0.##").format(value), UNITS[unit]};
    }

    public static String formatSize(long bytes) {
        String[] parts = formatSizeParts(bytes);
        return parts[0] + " " + parts[1];
    }

    /**
     * Milliseconds as hours and minutes, minutes and seconds, or seconds: 3_930_000 gives "1h 5m".
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0) {
            return minutes + "m " + seconds % 60 + "s";
        }
        return seconds + "s";
    }

    public static String formatDate(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * The picker's UTC dates as "dd MMM - dd MMM".
     */
    public static String formatDateRange(long startUtc, long endUtc) {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(startUtc)) + " - " + format.format(new Date(endUtc));
    }

    public static String getAppLabel(PackageManager packageManager, String packageName) {
        try {
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /**
     * The title of the app's declared category, or null when it has none.
     */
    public static String getAppCategory(Context context, String packageName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            CharSequence title = ApplicationInfo.getCategoryTitle(context, info.category);
            return title != null ? title.toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static Drawable getAppIcon(String packageName) {
        PackageManager packageManager = ContextProvider.getContext().getPackageManager();
        try {
            return packageManager.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return packageManager.getDefaultActivityIcon();
        }
    }

    /**
     * Start and end in milliseconds: today from midnight to now, yesterday from midnight to
     * midnight, last week and last month up to now, the range as set in UsageSettings, where
     * the picker's UTC midnights stand for their whole days.
     */
    public static long[] getTimeRange(TimePeriod period) {
        long now = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        switch (period) {
            case YESTERDAY:
                toMidnight(calendar);
                long midnight = calendar.getTimeInMillis();
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                return new long[]{calendar.getTimeInMillis(), midnight};
            case WEEK:
                calendar.add(Calendar.DAY_OF_YEAR, -7);
                return new long[]{calendar.getTimeInMillis(), now};
            case MONTH:
                calendar.add(Calendar.MONTH, -1);
                return new long[]{calendar.getTimeInMillis(), now};
            case RANGE:
                long[] range = UsageSettings.getInstance().getTimeRange();
                return new long[]{dayStart(range[0], 0), dayStart(range[1], 1)};
            default:
                toMidnight(calendar);
                return new long[]{calendar.getTimeInMillis(), now};
        }
    }

    /** The local start of the day (plus days) that a UTC midnight names; other times as they are. */
    private static long dayStart(long utcMidnight, int days) {
        if (utcMidnight % 86_400_000L != 0) {
            return utcMidnight;
        }
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(utcMidnight);
        Calendar local = Calendar.getInstance();
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH) + days);
        return local.getTimeInMillis();
    }

    private static void toMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
