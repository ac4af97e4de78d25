/*
 * Describes a mini-program package file as Gson builds it from the packageInfo JSON object,
 * mapping keys such as filePath and fileName to the url and name properties.
 */
package com.huawei.astp.macle.model

import com.google.gson.annotations.SerializedName

/**
 * url is the only var, so it can be reassigned after parsing, while every other field stays
 * read-only.
 */
data class RsMiniPackage(
    @SerializedName("mappFileId")
    val fileId: String,
    @SerializedName("filePath")
    var url: String,
    @SerializedName("fileSize")
    val size: Long,
    @SerializedName("digest")
    val digest: String,
    @SerializedName("fileName")
    val name: String,
    @SerializedName("root")
    val root: String,
    @SerializedName("mappVersionId")
    val mappVersionId: String,
    @SerializedName("mappId")
    val mappId: String,
    @SerializedName("tenantId")
    val tenantId: String,
    @SerializedName("fileType")
    val fileType: Int,
    @SerializedName("publicKey")
    val publicKey: String
)
