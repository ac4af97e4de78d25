/*
 * Carries framework-side error details; only timestamp and errorStack are non-null.
 */
package com.huawei.astp.macle.model.log

data class LogDataFromFwk(
    val key:String?,
    val fwkVersion:String?,
    val apiName:String?,
    val timestamp:Long,
    val errorStack:String,
    val keywords:String?,
)
