/*
 * Holds Gson-mapped configuration; the JSON key periodReportTime fills reportPeriod, and because
 * every parameter has a default, keys missing from the JSON keep their defaults.
 */
package com.huawei.astp.macle.model

import com.google.gson.annotations.SerializedName

data class MiniAppConfigInfo(
    @SerializedName("signature")
    val signature: Boolean = false,
    @SerializedName("periodReportTime")
    val reportPeriod: Int = 5,
    @SerializedName("maxLogTimeSpan")
    val maxLogTimeSpan: Long = 3600000L,
    @SerializedName("maxLogCacheCount")
    val maxLogCacheCount: Int = 10
)
