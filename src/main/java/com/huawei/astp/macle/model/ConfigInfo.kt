/*
 * Gson-mapped configuration pairing optional enterprise details with optional mini-app settings;
 * either key may be absent.
 */
package com.huawei.astp.macle.model

import com.google.gson.annotations.SerializedName

data class ConfigInfo(
    @SerializedName("enterpriseInfo")
    val enterpriseInfo: EnterpriseInfo?,

    @SerializedName("miniAppConfigInfo")
    val miniAppConfigInfo: MiniAppConfigInfo?
)
