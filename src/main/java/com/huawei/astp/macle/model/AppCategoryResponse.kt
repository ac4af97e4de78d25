/*
 * One Gson-mapped category node; children nests further nodes of the same type and may be null.
 */
package com.huawei.astp.macle.model

import com.google.gson.annotations.SerializedName

data class AppCategoryResponse(
    @SerializedName("name")
    val name: String,

    @SerializedName("code")
    val code: String,

    @SerializedName("logo")
    val logo: String,

    @SerializedName("children")
    val children: List<AppCategoryResponse>?
)
