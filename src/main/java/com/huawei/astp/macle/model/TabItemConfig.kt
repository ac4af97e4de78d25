package com.huawei.astp.macle.model

/**
 * One tab in app-config.json; the icons are base64 image data and may be absent.
 */
data class TabItemConfig(
    val pagePath: String,
    val text: String?,
    val iconData: String?,
    val selectedIconData: String?
)
