/*
 * Gson-mapped category holding only a code, which may be null.
 */
package com.huawei.astp.macle.model

import com.google.gson.annotations.SerializedName

data class Category(
    @SerializedName("code")
    val code: String?
)
