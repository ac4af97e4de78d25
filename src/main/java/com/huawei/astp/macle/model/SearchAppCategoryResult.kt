package com.huawei.astp.macle.model

import com.google.gson.annotations.SerializedName

/**
 * The category tree, or the code and message of a failed query.
 */
data class SearchAppCategoryResult(
    @SerializedName("code") val code: Int,
    @SerializedName("type") val type: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("data") val data: List<AppCategoryResponse>?
)
