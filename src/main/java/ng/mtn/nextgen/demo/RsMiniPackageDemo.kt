/*
 * Describes one package file, with Gson mapping JSON keys such as "mappFileId" and "filePath" onto
 * differently named properties.
 */
package ng.mtn.nextgen.demo

import com.google.gson.annotations.SerializedName

/**
 * Only url is a var, so it alone can be reassigned after parsing; fileSize is read as a Long.
 */
data class RsMiniPackageDemo(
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
