/*
 * Holds one mini-program's catalog metadata as parsed by Gson, whose SerializedName annotations
 * map JSON keys such as mappId and mappName onto shorter Kotlin property names.
 */
package com.huawei.astp.macle.model

import com.google.gson.annotations.SerializedName

/**
 * The nested packageInfo object becomes mainPackage; category, tag and badge are the only nullable
 * properties, so readers must handle their absence.
 */
data class RsMiniInfo(
    @SerializedName("mappId")
    val appId: String,
    @SerializedName("mappName")
    val appName: String,
    @SerializedName("mappSlogan")
    val appSlogan: String,
    @SerializedName("mappLogo")
    val appLogo: String,
    @SerializedName("mappDesc")
    val appDesc: String,
    @SerializedName("version")
    val version: String,
    @SerializedName("packageInfo")
    val mainPackage: RsMiniPackage,
    @SerializedName("category")
    val category: List<Category>?,
    @SerializedName("tag")
    val tag: List<String>?,
    @SerializedName("badge")
    val badge: String?,
    @SerializedName("status")
    val status: String
)
