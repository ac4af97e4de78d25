/*
 * A user and device record for Gson, in which @SerializedName maps snake_case JSON keys to
 * camelCase fields. The getters and setters pass values through unchanged. The three fields
 * declared after the getters map the same way as the earlier two, since declaration order does not
 * affect the mapping.
 */
package com.evdelia.udxp.datatracker.apis.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserInfo {

    @SerializedName("user_id")
    @Expose
    private long userId;

    @SerializedName("device_name")
    @Expose
    private String deviceName;

    public long getUserId() {
        return userId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceOsVersion() {
        return deviceOsVersion;
    }

    public String getDeviceLocale() {
        return deviceLocale;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * The JSON key "os_version" fills deviceOsVersion, and getDeviceOsVersion returns it.
     */
    @SerializedName("os_version")
    @Expose
    private String deviceOsVersion;
    @SerializedName("device_locale")
    @Expose
    private String deviceLocale;
    /**
     * Stored as a long as received; this class attaches no unit to it.
     */
    @SerializedName("timestamp")
    @Expose
    private long timeStamp;

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceOsVersion(String deviceOsVersion) {
        this.deviceOsVersion = deviceOsVersion;
    }

    public void setDeviceLocale(String deviceLocale) {
        this.deviceLocale = deviceLocale;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
