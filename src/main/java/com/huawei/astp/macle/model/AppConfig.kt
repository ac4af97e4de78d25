/*
 * Holds an app's page configuration; subPackages and tabBar may be null, and type defaults to
 * "macle".
 */
package com.huawei.astp.macle.model

data class AppConfig(
    val entryPagePath: String,
    val pages: List<String>,
    val subPackages: List<SubPackage>?,
    val page: Map<String, Map<String, Window>>,
    val global: Global,
    val tabBar: TabBarConfig?,
    val type: String? = "macle"
)
