/*
 * Gson model of a mini-app info response: its type and message, plus app data that may be null.
 */
package com.huawei.astp.macle.model

import com.google.gson.annotations.SerializedName

data class MiniAppResponseInfo(
    @SerializedName("type") val type: String,
    @SerializedName("message") val message: String,
    @SerializedName("data") val data: RsMiniAppInfo?
)
