package com.evdelia.udxp.datatracker.router;

/**
 * Choices the host app makes when it configures UsageSettings.
 */
public class DataUsageConfiguration {

    /** Which traffic is counted: mobile, wifi, or both summed. */
    public enum CHANNEL_NAME {
        CELLULAR, WIFI, SUMMARIZED
    }

    public enum THEME {
        THEME_LIGHT, THEME_DARK
    }
}
