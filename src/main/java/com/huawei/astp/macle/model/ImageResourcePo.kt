/*
 * Image entry: required source path, with optional label and sizes strings.
 */
package com.huawei.astp.macle.model

data class ImageResourcePo(
    val label: String?,
    val sizes: String?,
    val src: String
)
