/*
 * Pairs an integer result code with a message so both can pass through a Parcel.
 */
package com.huawei.astp.macle.model

import android.os.Parcel
import android.os.Parcelable

data class CallbackInfo(
    val code: Int,

    val message: String
) : Parcelable {
    /**
     * Reads the int, then the string, matching writeToParcel's order; a null message makes the !!
     * throw.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeString(message)
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CallbackInfo> {
        override fun createFromParcel(parcel: Parcel): CallbackInfo {
            return CallbackInfo(parcel)
        }

        override fun newArray(size: Int): Array<CallbackInfo?> {
            return arrayOfNulls(size)
        }
    }
}
