/*
 * Carries a single int log-report switch that can be written to and restored from a Parcel.
 * writeToParcel writes exactly one int, and the Parcel constructor reads exactly one.
 */
package com.huawei.astp.macle.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 上报定制
 */
public class ReportCustom implements Parcelable {
    /**
     * An int rather than a boolean, and no range of values is enforced here.
     */
    private int logReportSwitch;

    public ReportCustom(int logReportSwitch) {
        this.logReportSwitch = logReportSwitch;
    }

    public ReportCustom(Parcel in) {
        this(in.readInt());
    }

    /**
     * Parcelable looks up this field to rebuild the object through the Parcel constructor.
     */
    public static final Creator<ReportCustom> CREATOR = new Creator<ReportCustom>() {
        @Override
        public ReportCustom createFromParcel(Parcel in) {
            return new ReportCustom(in);
        }

        @Override
        public ReportCustom[] newArray(int size) {
            return new ReportCustom[size];
        }
    };

    public int getLogReportSwitch() {
        return logReportSwitch;
    }

    public void setLogReportSwitch(int logReportSwitch) {
        this.logReportSwitch = logReportSwitch;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(logReportSwitch);
    }
}
