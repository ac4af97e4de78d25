/*
 * Gson-mapped header pair, read from the JSON keys Host and Content-Type.
 */
package com.huawei.astp.macle.model.log

import com.google.gson.annotations.SerializedName

data class TempUploadUrlResponseDataHeader (
    @SerializedName("Host")
    val host: String,
    @SerializedName("Content-Type")
    val contentType: String
)
