package com.huawei.astp.macle.log.model

import com.google.gson.annotations.SerializedName

/**
 * Gson maps the exact JSON keys; an absent key leaves null despite non-null types.
 */
data class TempUploadUrlResponseDataHeader (
    @SerializedName("Host") val host: String,
    @SerializedName("Content-Type") val contentType: String,
)
