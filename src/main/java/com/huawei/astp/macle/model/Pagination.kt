package com.huawei.astp.macle.model

import com.google.gson.annotations.SerializedName

/**
 * Where a page of search results lies; page and pageSize are those of the request.
 */
data class Pagination(
    @SerializedName("page") val page: Int,
    @SerializedName("pageSize") val pageSize: Int,
    @SerializedName("total") val total: Int
)
