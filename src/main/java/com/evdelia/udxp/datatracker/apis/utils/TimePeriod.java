package com.evdelia.udxp.datatracker.apis.utils;

/**
 * The dashboard's periods by page index: today, yesterday, last week, last month, and the range
 * chosen in the date picker.
 */
public enum TimePeriod {
    TODAY(0), YESTERDAY(1), WEEK(2), MONTH(3), RANGE(5);

    private final int index;

    TimePeriod(int index) {
        this.index = index;
    }

    /**
     * The period of a page index; an index no period has gives TODAY.
     */
    public static TimePeriod getSortEnum(int index) {
        for (TimePeriod period : values()) {
            if (period.index == index) {
                return period;
            }
        }
        return TODAY;
    }
}
