/*
 * Immutable set of window display options, each nullable so that a missing setting stays distinct
 * from one that was given.
 */
package com.huawei.astp.macle.model

/**
 * capsuleTheme becomes "light" when a constructor call omits it, and showHomeButton and
 * canBackToHome become null.
 */
data class Window (
    val backgroundTextStyle: String?,
    val navigationBarBackgroundColor: String?,
    val navigationBarTitleText: String?,
    val navigationBarTextStyle: String?,
    val navigationStyle: String?,
    val enablePullDownRefresh: Boolean?,
    val capsuleTheme: String? = "light",
    val showHomeButton: Boolean? = null,
    val canBackToHome: Boolean? = null

)
