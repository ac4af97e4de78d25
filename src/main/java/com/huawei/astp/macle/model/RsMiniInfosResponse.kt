/*
 * Wraps one page of mini-program entries with pagination data; entries may be null.
 */
package com.huawei.astp.macle.model

import com.google.gson.annotations.SerializedName

data class RsMiniInfosResponse(
    @SerializedName("pagination")
    val pagination: Pagination,
    @SerializedName("entries")
    val entries: List<RsMiniInfo>?
)
