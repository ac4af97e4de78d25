/*
 * Groups one user's scope authorization results in a list that callers can modify.
 */
package com.huawei.astp.macle.model

data class ScopeAuthData(
    val userId: String,
    val scopeInfo: MutableList<ScopeAuthItem>
)
