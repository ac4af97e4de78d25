/*
 * Holds manifest data as an immutable value; appId, name, version, platformVersion and all lists
 * are non-null, while description, dir, lang, shortName and window may be null.
 */
package com.huawei.astp.macle.model

data class ManifestPo(
    val appId: String,
    val description: String?,
    val dir: String?,
    val icons: List<ImageResourcePo>,
    val lang: String?,
    val platformVersion: PlatformVersionResourcePo,
    val name: String,
    val pages: List<String>,
    val reqPermissions: List<PermissionResourcePo>,
    val shortName: String?,
    val version: VersionResourcePo,
    val widgets: List<WidgetResourcePo>,
    val window: WindowResourcePo?
)
