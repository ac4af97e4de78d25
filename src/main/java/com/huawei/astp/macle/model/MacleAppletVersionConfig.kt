/*
 * Holds one version setting, a key and value plus a hash-check flag, and moves it through a Parcel
 * in the fixed order key, value, needHash.
 */
package com.huawei.astp.macle.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 小程序版本配置
 */
data class MacleAppletVersionConfig(
    var key:String = "", // key
    var value:String ="", // 值
    var needHash:Boolean = true  // 是否需要校验hash值
):Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(key)
        parcel.writeString(value)
        // needHash goes out as 1 or 0, and createFromParcel treats any nonzero int as true, so the
        // default true survives a round trip.
        parcel.writeInt(if (needHash) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MacleAppletVersionConfig> {
        override fun createFromParcel(parcel: Parcel): MacleAppletVersionConfig {
            return MacleAppletVersionConfig(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<MacleAppletVersionConfig?> {
            return arrayOfNulls(size)
        }
    }

}
