package com.huawei.astp.macle.model

import com.google.gson.annotations.SerializedName

/**
 * A page of released mini apps, or the code and message of a failed search.
 */
data class SearchAppletResult(
    @SerializedName("code") val code: Int,
    @SerializedName("type") val type: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: RsMiniInfosResponse?
)
