/*
 * A mutable record of one app's usage figures that can be passed between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor write and read the same fields in the same
 * order, and CREATOR ties the two together for unparcelling. icon, uid and lastTimeUsed are never
 * parcelled, so after a round trip they hold their defaults (null or 0). toString prints only a
 * subset of the fields.
 */
package com.evdelia.udxp.datatracker.apis.model;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class AppData implements Parcelable {

    public String appName;
    public String packageName;
    public long time;
    public long totalUsage;
    public long mobileUsage;
    public long wifiUsage;
    public long monthUsage;
    public int usagePercentage;
    public long duration;
    public int eventType;
    public boolean launchable;
    public int type;
    public boolean system;
    public int count;

    public long firstTime;
    public long lastTime;
    public boolean foreground;

    public long lastTimeUsed;

    public Drawable icon;

    public String category;

    public int uid;

    public AppData() {
    }

    /**
     * The read order must match writeToParcel exactly, since a Parcel has no field names. A new
     * field must be added at the same position in both. Booleans travel as one byte, and any
     * non-zero byte reads as true.
     */
    protected AppData(Parcel in) {
        appName = in.readString();
        packageName = in.readString();
        time = in.readLong();
        totalUsage = in.readLong();
        type = in.readInt();
        count = in.readInt();
        firstTime = in.readLong();
        lastTime = in.readLong();
        foreground = in.readByte() != 0;
        system = in.readByte() != 0;
        category = in.readString();
        mobileUsage = in.readLong();
        wifiUsage = in.readLong();
        monthUsage = in.readLong();
        usagePercentage = in.readInt();
        duration = in.readLong();
        eventType = in.readInt();
        launchable = in.readByte() != 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild AppData objects and arrays from a Parcel.
     */
    public static final Creator<AppData> CREATOR = new Creator<AppData>() {
        @Override
        public AppData createFromParcel(Parcel in) {
            return new AppData(in);
        }

        @Override
        public AppData[] newArray(int size) {
            return new AppData[size];
        }
    };

    @Override
    public int describeContents() {
        // 0, because no field is a file descriptor.
        return 0;
    }

    @Override
    public String toString() {
        // The default locale shapes how the numbers are printed, so the output is for reading, not
        // parsing.
        return String.format(Locale.getDefault(), "name:%s package_name:%s time:%d total:%d type:%d system:%b count:%d category:%s",
                appName, packageName, time, totalUsage, type, system, count, category);
    }

    /**
     * The flags argument is ignored; every field is written the same way.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(appName);
        parcel.writeString(packageName);
        parcel.writeLong(time);
        parcel.writeLong(totalUsage);
        parcel.writeInt(type);
        parcel.writeInt(count);
        parcel.writeLong(firstTime);
        parcel.writeLong(lastTime);
        parcel.writeByte((byte) (foreground ? 1 : 0));
        parcel.writeByte((byte) (system ? 1 : 0));
        parcel.writeString(category);
        parcel.writeLong(mobileUsage);
        parcel.writeLong(wifiUsage);
        parcel.writeLong(monthUsage);
        parcel.writeInt(usagePercentage);
        parcel.writeLong(duration);
        parcel.writeInt(eventType);
        parcel.writeByte((byte) (launchable ? 1 : 0));
    }
}
