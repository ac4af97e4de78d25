/*
 * Immutable window settings record in which every field is nullable, so any option may be absent.
 */
package com.huawei.astp.macle.model

/**
 * designWidth and onReachBottomDistance are typed as Number, so they accept integer or fractional
 * values but must be converted before arithmetic.
 */
data class WindowResourcePo(
    val autoDesignWidth: Boolean?,
    val backgroundColor: String?,
    val backgroundTextStyle: String?,
    val designWidth: Number?,
    val enablePullDownRefresh: Boolean?,
    val fullscreen: Boolean?,
    val navigationBarBackgroundColor: String?,
    val navigationBarTextStyle: String?,
    val navigationBarTitleText: String?,
    val navigationStyle: String?,
    val onReachBottomDistance: Number?,
    val orientation: String?
)
