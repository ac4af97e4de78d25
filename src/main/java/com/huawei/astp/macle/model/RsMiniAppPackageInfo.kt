/*
 * Holds a mini app package file's data (id, path, size, digest, public key) as mapped from JSON by
 * Gson, and writes it to an Android Parcel. Reader and writer must keep one field order.
 * RsMiniAppInfo embeds these values inline in its own parcel through CREATOR.
 */
package com.huawei.astp.macle.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class RsMiniAppPackageInfo(
    @SerializedName("mappFileId") val fileId: String?,
    @SerializedName("filePath") var url: String?,
    @SerializedName("fileSize") val size: Long,
    @SerializedName("digest") val digest: String?,
    @SerializedName("fileName") val name: String?,
    @SerializedName("root") val root: String?,
    @SerializedName("mappVersionId") val mappVersionId: String?,
    @SerializedName("mappId") val mappId: String,
    @SerializedName("tenantId") val tenantId: String?,
    @SerializedName("fileType") val fileType: Int,
    @SerializedName("publicKey") val publicKey: String?
) : Parcelable {

    /**
     * Reads in the order writeToParcel writes; the only non-null assertion is on mappId.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readLong(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt(),
        parcel.readString()
    )

    /**
     * Writes only the eleven values, with no length or marker, so an embedding reader must consume
     * exactly these eleven in order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fileId)
        parcel.writeString(url)
        parcel.writeLong(size)
        parcel.writeString(digest)
        parcel.writeString(name)
        parcel.writeString(root)
        parcel.writeString(mappVersionId)
        parcel.writeString(mappId)
        parcel.writeString(tenantId)
        parcel.writeInt(fileType)
        parcel.writeString(publicKey)
    }

    override fun describeContents(): Int = 0

    /**
     * RsMiniAppInfo also calls createFromParcel directly to read an embedded instance.
     */
    companion object CREATOR : Parcelable.Creator<RsMiniAppPackageInfo> {
        override fun createFromParcel(parcel: Parcel): RsMiniAppPackageInfo {
            return RsMiniAppPackageInfo(parcel)
        }

        override fun newArray(size: Int): Array<RsMiniAppPackageInfo?> {
            return arrayOfNulls(size)
        }
    }
}
