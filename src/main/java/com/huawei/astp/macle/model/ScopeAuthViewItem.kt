package com.huawei.astp.macle.model

/**
 * One row of the multi-scope dialog; rows start checked.
 */
data class ScopeAuthViewItem(
    val scopeId: String,
    val scopeName: String,
    var checked: Boolean = true
)
