/*
 * Form fields of an upload target; SerializedName makes Gson map JSON keys such as x-amz-date and
 * Content-Type onto these properties, while key, policy and file keep their own names.
 */
package com.huawei.astp.macle.model.log

import com.google.gson.annotations.SerializedName

class TempUploadUrlResponseDataFormData(
    @SerializedName("x-amz-date")
    val amzDate: String,

    @SerializedName("x-amz-signature")
    val amzSignature: String,

    @SerializedName("x-amz-algorithm")
    val amzAlgorithm: String,

    val key: String,

    @SerializedName("x-amz-credential")
    val amzCredential: String,

    val policy: String,

    @SerializedName("Content-Type")
    val contentType: String,

    val file: String
)
