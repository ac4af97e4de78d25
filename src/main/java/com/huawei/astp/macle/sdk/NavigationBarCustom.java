/*
 * Holds two icon resource ids for the navigation bar's go-home button and carries them through a
 * Parcel. writeToParcel writes the default id and then the black id. The Parcel constructor reads
 * them back in that same order, so the two methods must stay aligned.
 */
package com.huawei.astp.macle.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 头部栏自定义
 */
public class NavigationBarCustom implements Parcelable {
    // 返回首页的icon资源id
    private int iconGoHomeDefaultResId;
    private int iconGoHomeBlackResId;

    public NavigationBarCustom(int iconGoHomeDefaultResId, int iconGoHomeBlackResId) {
        this.iconGoHomeDefaultResId = iconGoHomeDefaultResId;
        this.iconGoHomeBlackResId = iconGoHomeBlackResId;
    }

    public NavigationBarCustom(Parcel in) {
        // Delegates to the two-int constructor, whose arguments are evaluated left to right and so
        // match the write order.
        this(in.readInt(), in.readInt());
    }

    /**
     * Parcelable looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<NavigationBarCustom> CREATOR = new Creator<NavigationBarCustom>() {
        @Override
        public NavigationBarCustom createFromParcel(Parcel in) {
            return new NavigationBarCustom(in);
        }

        @Override
        public NavigationBarCustom[] newArray(int size) {
            return new NavigationBarCustom[size];
        }
    };

    public int getIconGoHomeDefaultResId() {
        return iconGoHomeDefaultResId;
    }

    public void setIconGoHomeDefaultResId(int iconGoHomeDefaultResId) {
        this.iconGoHomeDefaultResId = iconGoHomeDefaultResId;
    }

    public int getIconGoHomeBlackResId() {
        return iconGoHomeBlackResId;
    }

    public void setIconGoHomeBlackResId(int iconGoHomeBlackResId) {
        this.iconGoHomeBlackResId = iconGoHomeBlackResId;
    }

    @Override
    public int describeContents() {
        // Returns 0 because only ints are written and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(iconGoHomeDefaultResId);
        dest.writeInt(iconGoHomeBlackResId);
    }
}
