package com.huawei.astp.macle.log

/**
 * Kinds of log that the framework hands to LogReporter.processLog.
 */
enum class LogType {
    ERROR_LOG, CUSTOM_LOG, PERFORMANCE_LOG
}
