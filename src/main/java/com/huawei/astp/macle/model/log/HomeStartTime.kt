/*
 * Mini app home start record: a mutable event time, plus a loading cost time and a custom
 * performance string.
 */
package com.huawei.astp.macle.model.log

data class HomeStartTime(
    //小程序id
    val miniAppId: String,
    // 小程序版本
    val miniAppVersion: String,
    // 事件发生时间
    var eventTime: Long,
    val loadingCostTime:Long,
    val customPerformance:String,
)
