/*
 * Immutable set of one theme's capsule icons and colors that can be carried inside a Parcel.
 * writeToParcel writes the theme id and then the four ints. The Parcel constructor reads them back
 * in that same order through the public constructor. CREATOR is the hook the platform calls to
 * rebuild instances and arrays from a Parcel.
 */
package com.huawei.astp.macle.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Look of the capsule (menu and exit buttons) for one page theme. A resource id of -1 leaves that
 * part as it is.
 */
public class CapsuleTheme implements Parcelable {
    private final String themeId;
    private final int miniAppMenuIcon;
    private final int miniAppExitIcon;
    private final int capsuleBackGroundColor;
    private final int capsuleBorderColor;

    public CapsuleTheme(String themeId, int miniAppMenuIcon, int miniAppExitIcon, int capsuleBackGroundColor,
        int capsuleBorderColor) {
        this.themeId = themeId;
        this.miniAppMenuIcon = miniAppMenuIcon;
        this.miniAppExitIcon = miniAppExitIcon;
        this.capsuleBackGroundColor = capsuleBackGroundColor;
        this.capsuleBorderColor = capsuleBorderColor;
    }

    protected CapsuleTheme(Parcel in) {
        // Java evaluates arguments left to right, so the four readInt calls land in menu icon,
        // exit icon, background color and border color, the order writeToParcel writes them.
        // Reordering either side would swap values without any error.
        this(in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    public static final Creator<CapsuleTheme> CREATOR = new Creator<CapsuleTheme>() {
        @Override
        public CapsuleTheme createFromParcel(Parcel in) {
            return new CapsuleTheme(in);
        }

        @Override
        public CapsuleTheme[] newArray(int size) {
            return new CapsuleTheme[size];
        }
    };

    public String getThemeId() {
        return themeId;
    }

    public int getMiniAppMenuIcon() {
        return miniAppMenuIcon;
    }

    public int getMiniAppExitIcon() {
        return miniAppExitIcon;
    }

    public int getCapsuleBackGroundColor() {
        return capsuleBackGroundColor;
    }

    public int getCapsuleBorderColor() {
        return capsuleBorderColor;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(themeId);
        dest.writeInt(miniAppMenuIcon);
        dest.writeInt(miniAppExitIcon);
        dest.writeInt(capsuleBackGroundColor);
        dest.writeInt(capsuleBorderColor);
    }
}
