/*
 * Wraps a type and message around the upload target held in data.
 */
package com.huawei.astp.macle.model.log

data class TempUploadUrlResponse(
    val type: String,
    val message: String,
    val data: TempUploadUrlResponseData
)
