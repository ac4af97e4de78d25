/*
 * Immutable record of a widget resource's name and path, with an optional minCode.
 */
package com.huawei.astp.macle.model

data class WidgetResourcePo (
    val name: String,
    val path: String,
    val minCode: Int?
)
