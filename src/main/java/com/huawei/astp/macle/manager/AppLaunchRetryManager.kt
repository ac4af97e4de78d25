package com.huawei.astp.macle.manager

import java.util.concurrent.ConcurrentHashMap

/**
 * How many times the user has retried a failed mini-app start, per app id, in this process.
 */
object AppLaunchRetryManager {
    private val retryCounts = ConcurrentHashMap<String, Int>()

    fun getRetryCount(appId: String): Int = retryCounts[appId] ?: 0

    fun recordRetry(appId: String) {
        retryCounts.merge(appId, 1, Int::plus)
    }

    fun clearRetryCount(appId: String) {
        retryCounts.remove(appId)
    }
}
