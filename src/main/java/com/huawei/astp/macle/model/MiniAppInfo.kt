/*
 * Carries a mini app's details through a Parcel: writeToParcel writes eleven strings and one float
 * in a fixed order, and CREATOR reads them back in the same order.
 */
package com.huawei.astp.macle.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The mini app's details handed to the host with a menu click; every field is filled (empty when
 * unknown).
 */
data class MiniAppInfo(
    val appId: String,
    val appName: String,
    val appSlogan: String,
    val appLogo: String,
    val appDesc: String,
    val status: String,
    val version: String,
    val rating: Float,
    val appInstanceId: String,
    val createTime: String,
    val modifyTime: String,
    val ownerName: String
) : Parcelable {
    /**
     * The rating is written eighth, between version and appInstanceId; createFromParcel reads the
     * float at that same position, or every later field would shift.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(appId)
        parcel.writeString(appName)
        parcel.writeString(appSlogan)
        parcel.writeString(appLogo)
        parcel.writeString(appDesc)
        parcel.writeString(status)
        parcel.writeString(version)
        parcel.writeFloat(rating)
        parcel.writeString(appInstanceId)
        parcel.writeString(createTime)
        parcel.writeString(modifyTime)
        parcel.writeString(ownerName)
    }

    /**
     * Zero, because nothing written here is a file descriptor.
     */
    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<MiniAppInfo> {
        override fun createFromParcel(parcel: Parcel): MiniAppInfo {
            // Each string is asserted non-null with !!, so a parcel holding a null string throws
            // NullPointerException instead of building the object.
            return MiniAppInfo(
                parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
                parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readFloat(),
                parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!
            )
        }

        /**
         * Makes arrays whose slots start out null.
         */
        override fun newArray(size: Int): Array<MiniAppInfo?> = arrayOfNulls(size)
    }
}
