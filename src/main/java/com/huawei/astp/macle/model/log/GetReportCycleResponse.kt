/*
 * Holds a response's type, message and data, all as plain strings.
 */
package com.huawei.astp.macle.model.log

data class GetReportCycleResponse(
    val type: String,
    val message: String,
    val data: String
)
