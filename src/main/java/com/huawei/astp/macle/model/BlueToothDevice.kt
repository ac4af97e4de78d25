package com.huawei.astp.macle.model

import android.os.ParcelUuid
import com.google.gson.annotations.SerializedName

/**
 * A device found by a Bluetooth scan, as sent to the mini app.
 */
data class BlueToothDevice(
    @SerializedName("RSSI") val rssi: Int,
    @SerializedName("advertisServiceUUIDs") val advertisServiceUUIDs: List<ParcelUuid>?,
    @SerializedName("connectable") val connectable: Boolean?,
    @SerializedName("deviceId") val deviceId: String,
    @SerializedName("name") val name: String?,
    @SerializedName("localName") val localName: String?
)
