/*
 * Checks UsageUtils and TimePeriod without a device: which period each page index gives, the time
 * range each period covers measured against the clock, and how byte sizes and durations are
 * formatted.
 */
package com.evdelia.udxp.datatracker.apis.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

import usage.UsageSettings;

public class UsageUtilsTest {

    @Test
    public void periodsByPageIndexAndTheirRanges() {
        assertEquals(TimePeriod.TODAY, TimePeriod.getSortEnum(0));
        assertEquals(TimePeriod.MONTH, TimePeriod.getSortEnum(3));
        assertEquals(TimePeriod.RANGE, TimePeriod.getSortEnum(5));
        // Index 4 has no period of its own and falls back to TODAY.
        assertEquals(TimePeriod.TODAY, TimePeriod.getSortEnum(4));

        // Read before the range is computed, so today's range must contain it.
        long before = System.currentTimeMillis();
        long[] today = UsageUtils.getTimeRange(TimePeriod.TODAY);
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(today[0]);
        // Hour, minute and second summing to zero means the range starts at local midnight.
        assertEquals(0, midnight.get(Calendar.HOUR_OF_DAY) + midnight.get(Calendar.MINUTE) + midnight.get(Calendar.SECOND));
        assertTrue(today[0] <= before && today[1] >= before);

        long[] yesterday = UsageUtils.getTimeRange(TimePeriod.YESTERDAY);
        // Yesterday ends exactly where today begins.
        assertEquals(today[0], yesterday[1]);
        midnight.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals(midnight.getTimeInMillis(), yesterday[0]);

        long[] week = UsageUtils.getTimeRange(TimePeriod.WEEK);
        // An hour either way allows for a daylight-saving change within the week.
        assertTrue(week[1] - week[0] >= 7 * 86_400_000L - 3_600_000 && week[1] - week[0] <= 7 * 86_400_000L + 3_600_000);
        long[] month = UsageUtils.getTimeRange(TimePeriod.MONTH);
        assertTrue(month[1] - month[0] >= 28 * 86_400_000L - 3_600_000 && month[1] >= before);

        UsageSettings.getInstance().setTimeRange(new long[]{1000, 2000});
        // RANGE returns the range stored in the settings unchanged.
        assertArrayEquals(new long[]{1000, 2000}, UsageUtils.getTimeRange(TimePeriod.RANGE));
    }

    @Test
    public void sizesInStepsOf1024AndDurations() {
        // Sizes step by 1024: 1023 stays bytes, 1536 / 1024 gives 1.5 KB, 4,000,000 gives 3.81 MB,
        // and a whole 5 GB drops its decimals.
        assertArrayEquals(new String[]{"0", "B"}, UsageUtils.formatSizeParts(0));
        assertEquals("1023 B", UsageUtils.formatSize(1023));
        assertArrayEquals(new String[]{"1.5", "KB"}, UsageUtils.formatSizeParts(1536));
        assertEquals("3.81 MB", UsageUtils.formatSize(4_000_000));
        assertEquals("5 GB", UsageUtils.formatSize(5L * 1024 * 1024 * 1024));

        // Durations under a second show 0s; 3,930,000 ms is 1h 5m 30s, shown as 1h 5m, so seconds
        // are dropped once hours appear.
        assertEquals("0s", UsageUtils.formatDuration(999));
        assertEquals("45s", UsageUtils.formatDuration(45_000));
        assertEquals("5m 30s", UsageUtils.formatDuration(330_000));
        assertEquals("1h 5m", UsageUtils.formatDuration(3_930_000));
    }
}
