/*
 * Holds one app's listing details as a mutable data class that Android can pass between components
 * through a Parcel. writeToParcel writes the fields in declaration order, and
 * CREATOR.createFromParcel reads them back in that same order through the constructor, so adding
 * or reordering a field means changing both together. The three @Expose fields only matter to a
 * Gson instance set to exclude fields without that annotation.
 */
package com.huawei.astp.macle.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose

/**
 * 应用信息
 */
data class MacleAppInfo(
    var id: String = "",  // ID
    var name: String = "",  // 名称
    var instanceId: String = "",  // 实例ID
    var version: String = "",  // 版本
    var logo: String = "",  // 图标
    var packageUrl: String = "",  // 包地址
    var status: String = "",  // 状态
    @Expose var isExperience: Boolean = false,// 是否为体验版
    @Expose var sign: String = "",// 签名信息
    @Expose var qrCodeType: String = "",// 扫码类型
    var rating: Float = 5.0f
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(instanceId)
        parcel.writeString(version)
        parcel.writeString(logo)
        parcel.writeString(packageUrl)
        parcel.writeString(status)
        // The Boolean goes out as 1 or 0, and any nonzero int read back becomes true.
        parcel.writeInt(if (isExperience) 1 else 0)
        parcel.writeString(sign)
        parcel.writeString(qrCodeType)
        // rating must stay the last value written, matching the readFloat that ends the
        // constructor call.
        parcel.writeFloat(rating)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MacleAppInfo> {
        override fun createFromParcel(parcel: Parcel): MacleAppInfo {
            // readString()!! throws if a null string was written, which cannot happen for parcels
            // filled by writeToParcel because every String field is non-null.
            return MacleAppInfo(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readFloat(),
            )
        }

        override fun newArray(size: Int): Array<MacleAppInfo?> {
            return arrayOfNulls(size)
        }
    }
}
