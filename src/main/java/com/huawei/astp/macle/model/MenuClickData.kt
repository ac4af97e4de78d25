/*
 * Packs a MiniAppInfo and a page path into one Parcelable value; createFromParcel must read the
 * fields in the same order that writeToParcel writes them.
 */
package com.huawei.astp.macle.model

import android.os.Parcel
import android.os.Parcelable

data class MenuClickData(
    val miniAppInfo: MiniAppInfo,
    val pagePath: String
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<MenuClickData> {
        override fun createFromParcel(parcel: Parcel): MenuClickData {
            // The MiniAppInfo is read first, matching writeToParcel, so the string that follows in
            // the parcel is the page path.
            val appInfo = MiniAppInfo.CREATOR.createFromParcel(parcel)
            val pagePath = parcel.readString()
            return MenuClickData(appInfo, pagePath!!)
        }

        override fun newArray(size: Int): Array<MenuClickData?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        miniAppInfo.writeToParcel(dest, flags)
        dest.writeString(pagePath)
    }
}
