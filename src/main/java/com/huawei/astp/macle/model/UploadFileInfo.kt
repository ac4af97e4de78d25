package com.huawei.astp.macle.model

/**
 * One part of a multipart upload: a file under the form field key, or, when content is set, that
 * text sent as a file named path.
 */
data class UploadFileInfo(
    val key: String,
    val path: String,
    val content: String? = null
)
