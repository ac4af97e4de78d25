/*
 * Describes one request from a mini app page; duration, time, URL and result code and text are
 * var, so they can change after construction.
 */
package com.huawei.astp.macle.model.log

data class RequestData(
    val miniAppId: String,
    val miniAppVersion: String,
    val requestType: String,
    val requestPage: String,
    var requestDuration: Long,
    var eventTime: Long,
    var requestUrl: String,
    var requestResultCode: Int,
    var requestResultDesc: String
)
