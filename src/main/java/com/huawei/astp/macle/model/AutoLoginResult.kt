/*
 * Holds the access token, read from the JSON key "access-token" and parcelled as one string.
 */
package com.huawei.astp.macle.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class AutoLoginResult(
    @SerializedName("access-token")
    val accessToken: String
) : Parcelable {
    /**
     * Reads back the single string from writeToParcel; a null there makes the !! throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accessToken)
    }

    /**
     * Parcelable creator, also called directly by AutoLoginInfo to read its inline result.
     */
    companion object CREATOR : Parcelable.Creator<AutoLoginResult> {
        override fun createFromParcel(parcel: Parcel): AutoLoginResult {
            return AutoLoginResult(parcel)
        }

        override fun newArray(size: Int): Array<AutoLoginResult?> {
            return arrayOfNulls(size)
        }
    }
}
