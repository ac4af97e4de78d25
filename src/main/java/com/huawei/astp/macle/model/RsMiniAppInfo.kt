/*
 * Describes a mini app as read from JSON by Gson, where each SerializedName maps a JSON key onto a
 * differently named property, and flattens it into an Android Parcel. The Parcel constructor must
 * read values in exactly the order writeToParcel writes them. The nested package info travels
 * inline inside the same parcel, behind an int presence flag.
 */
package com.huawei.astp.macle.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RsMiniAppInfo(
    @SerializedName("mappId") val appId: String,
    @SerializedName("mappName") val appName: String,
    @SerializedName("mappSlogan") val appSlogan: String?,
    @SerializedName("mappLogo") val appLogo: String,
    @SerializedName("mappDesc") val appDesc: String?,
    @SerializedName("status") val status: String,
    @SerializedName("version") val version: String,
    @SerializedName("mappAverageRatings") val rating: Float,
    @SerializedName("packageInfo") @Expose val mainPackage: RsMiniAppPackageInfo?,
    @SerializedName("createTime") val createTime: String,
    @SerializedName("modifyTime") val modifyTime: String?,
    @SerializedName("ownerName") val ownerName: String,
    @SerializedName("tag") val tag: List<String>?,
    @SerializedName("badge") val badge: String?
) : Parcelable {

    /**
     * Reads in writeToParcel's order; each !! read throws if that slot holds null, and any change
     * in order on either side misaligns every later field.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readFloat(),
        if (parcel.readInt() == 0) {
            // A 0 flag means writeToParcel found no package and wrote nothing more for it.
            null
        } else {
            // The package's fields follow the flag directly in this same parcel, so they are read
            // inline here.
            RsMiniAppPackageInfo.createFromParcel(parcel)
        },
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()!!,
        parcel.createStringArrayList(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(appId)
        parcel.writeString(appName)
        parcel.writeString(appSlogan)
        parcel.writeString(appLogo)
        parcel.writeString(appDesc)
        parcel.writeString(status)
        parcel.writeString(version)
        parcel.writeFloat(rating)
        // The presence flag comes first so the reader knows whether package fields follow; for
        // example, a null package writes only 0.
        if (mainPackage == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Nested fields go straight into this parcel, matching the inline createFromParcel
            // call in the constructor.
            mainPackage.writeToParcel(parcel, flags)
        }
        parcel.writeString(createTime)
        parcel.writeString(modifyTime)
        parcel.writeString(ownerName)
        // A null tag list is written so that createStringArrayList gives null back.
        parcel.writeStringList(tag)
        parcel.writeString(badge)
    }

    override fun describeContents(): Int = 0

    /**
     * Android looks up this CREATOR field to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<RsMiniAppInfo> {
        override fun createFromParcel(parcel: Parcel): RsMiniAppInfo {
            return RsMiniAppInfo(parcel)
        }

        override fun newArray(size: Int): Array<RsMiniAppInfo?> {
            return arrayOfNulls(size)
        }
    }

}
