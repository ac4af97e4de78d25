/*
 * Immutable id, label and icon resource that can travel inside a Parcel. writeToParcel writes an
 * int, a string and an int. The Parcel constructor reads them back in that same order through the
 * public constructor, so the two must change together. CREATOR is what the platform uses to
 * rebuild items and arrays.
 */
package com.huawei.astp.macle.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A host menu entry in the mini app's menu; a click goes to MacleEventHandler.onMenuItemClicked.
 */
public class MacleMenuItem implements Parcelable {
    private final int menuId;
    private final String menuName;
    private final int menuIconResourceId;

    public MacleMenuItem(int menuId, String menuName, int menuIconResourceId) {
        this.menuId = menuId;
        this.menuName = menuName;
        this.menuIconResourceId = menuIconResourceId;
    }

    protected MacleMenuItem(Parcel in) {
        // The argument order must stay menuId, menuName, menuIconResourceId, the order
        // writeToParcel uses, or the fields would be read into the wrong slots.
        this(in.readInt(), in.readString(), in.readInt());
    }

    public static final Creator<MacleMenuItem> CREATOR = new Creator<MacleMenuItem>() {
        @Override
        public MacleMenuItem createFromParcel(Parcel in) {
            return new MacleMenuItem(in);
        }

        @Override
        public MacleMenuItem[] newArray(int size) {
            return new MacleMenuItem[size];
        }
    };

    public int getMenuId() {
        return menuId;
    }

    public String getMenuName() {
        return menuName;
    }

    public int getMenuIconResourceId() {
        return menuIconResourceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(menuId);
        dest.writeString(menuName);
        dest.writeInt(menuIconResourceId);
    }
}
