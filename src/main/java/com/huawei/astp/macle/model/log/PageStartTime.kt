/*
 * Records a page load, with eventTime and pageLoadingTime changeable after creation.
 */
package com.huawei.astp.macle.model.log

data class PageStartTime(
    val miniAppId: String,
    val miniAppVersion: String,
    var eventTime: Long,
    val requestPage: String,
    var pageLoadingTime: Long,
)
