/*
 * Gson-mapped auto-login reply with type, message and login info in data, which may be null.
 */
package com.huawei.astp.macle.model

import com.google.gson.annotations.SerializedName

data class AutoLoginResponseInfo(
    @SerializedName("type")
    val type: String,

    @SerializedName("message")
    val message: String,

    @SerializedName("data")
    val data: AutoLoginInfo?
)
