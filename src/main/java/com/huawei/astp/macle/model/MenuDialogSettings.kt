package com.huawei.astp.macle.model

import java.io.Serializable

// Indicates whether button is shown
data class MenuDialogSettings(
    val enableAccessToAppletDetail: Boolean,
    val showRefreshing: Boolean,
    val showRating: Boolean
) : Serializable
