/*
 * Pairs an event name with a Long time; Java-serializable as one object.
 */
package com.huawei.astp.macle.model

import java.io.Serializable

data class ReportEvent(val eventName: String, val time: Long) : Serializable
