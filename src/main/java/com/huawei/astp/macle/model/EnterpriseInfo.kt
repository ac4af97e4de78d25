/*
 * Gson model of an enterprise's name, login address, integrator and authorization scope set.
 */
package com.huawei.astp.macle.model

import com.google.gson.annotations.SerializedName
import com.huawei.astp.macle.sdk.MacleAutoLoginScopes

/**
 * authorization falls back to MacleAutoLoginScopes.getScopes() only when the constructor is called
 * without it; it is a var, so callers can replace the set later.
 */
data class EnterpriseInfo(
    // 企业名称
    @SerializedName("enterpriseName")
    val name: String?,

    // 企业登陆地址
    @SerializedName("enterpriseLoginUrl")
    val loginUrl: String?,

    // 集成商
    @SerializedName("integrator")
    val integrator: String?,

    // 授权范围
    @SerializedName("authorization")
    var authorization: Set<String>? = MacleAutoLoginScopes.getScopes()
)
