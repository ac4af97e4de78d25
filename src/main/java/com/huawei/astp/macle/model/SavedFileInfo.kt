/*
 * Records a saved file's path, size and creation time, with no JSON mapping.
 */
package com.huawei.astp.macle.model

data class SavedFileInfo(
    val filePath: String,
    val size: Long,
    val createTime: Long
)
