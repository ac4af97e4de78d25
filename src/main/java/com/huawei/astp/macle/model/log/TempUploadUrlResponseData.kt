/*
 * Describes an upload target by its method, url, headers and form-data fields.
 */
package com.huawei.astp.macle.model.log

data class TempUploadUrlResponseData(
    val type: String,
    val method: String,
    val url: String,
    val headers: TempUploadUrlResponseDataHeader,
    val formData: TempUploadUrlResponseDataFormData
)
