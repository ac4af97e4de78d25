/*
 * Carries the auto-login result and a status, mapped from JSON by Gson and passable through a
 * Parcel. The nested result is written inline, not as a separate Parcelable.
 */
package com.huawei.astp.macle.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class AutoLoginInfo(
    @SerializedName("result")
    val result: AutoLoginResult,

    @SerializedName("status")
    val status: String
) : Parcelable {
    /**
     * Reads fields in write order, with the token coming through AutoLoginResult's creator; a null
     * status in the parcel makes the !! throw.
     */
    constructor(parcel: Parcel) : this(
        AutoLoginResult.CREATOR.createFromParcel(parcel),
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Must stay ahead of status, since the constructor reads the result first.
        result.writeToParcel(parcel, flags)
        parcel.writeString(status)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AutoLoginInfo> {
        override fun createFromParcel(parcel: Parcel): AutoLoginInfo {
            return AutoLoginInfo(parcel)
        }

        override fun newArray(size: Int): Array<AutoLoginInfo?> {
            return arrayOfNulls(size)
        }
    }
}
