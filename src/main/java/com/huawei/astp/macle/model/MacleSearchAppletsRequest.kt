package com.huawei.astp.macle.model

/**
 * search应用列表请求体
 */
data class MacleSearchAppletsRequest(
    val searchKey:String?,
    val page:Int = 1,
    val pageSize:Int = 10,
    val categoryCode: List<String> = mutableListOf()
)
