/*
 * Carries capsule themes and integer-keyed click handlers through an Android Parcel. The
 * constructor copies both inputs into collections this object owns. createFromParcel rebuilds an
 * instance by reading the list and then the map, the same order writeToParcel writes them in.
 */
package com.huawei.astp.macle.sdk.v2;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.astp.macle.sdk.CapsuleTheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自定义胶囊按钮的外观及点击事件
 */
public class CapsuleCustom implements Parcelable {
    private List<CapsuleTheme> capsuleThemes = new ArrayList<>();
    private Map<Integer, ClickMenuHandler> menuClickHandlers = new HashMap<>();

    /**
     * Both arguments must be non-null, because addAll and putAll reject null. Later changes to the
     * caller's list or map do not reach this object.
     */
    public CapsuleCustom(List<CapsuleTheme> capsuleThemes, Map<Integer, ClickMenuHandler> menuClickHandlers) {
        this.capsuleThemes.addAll(capsuleThemes);
        this.menuClickHandlers.putAll(menuClickHandlers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the internal list itself, so a caller's edits change what writeToParcel later
     * writes.
     */
    public List<CapsuleTheme> getCapsuleThemes() {
        return capsuleThemes;
    }

    public Map<Integer, ClickMenuHandler> getMenuClickHandlers() {
        return menuClickHandlers;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(capsuleThemes);
        dest.writeMap(menuClickHandlers);
    }

    public static final Creator<CapsuleCustom> CREATOR = new Creator<CapsuleCustom>() {
        @Override
        public CapsuleCustom createFromParcel(Parcel source) {
            ArrayList<CapsuleTheme> list = source.createTypedArrayList(CapsuleTheme.CREATOR);
            HashMap map = source.readHashMap(CapsuleCustom.class.getClassLoader());
            return new CapsuleCustom(list, map);
        }

        @Override
        public CapsuleCustom[] newArray(int size) {
            return new CapsuleCustom[size];
        }
    };

}
