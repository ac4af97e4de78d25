/*
 * Keeps the ids of mini-apps with a pending update and, for some of them, the app info for that
 * update. Every method rejects an empty id with a log line.
 */
package com.huawei.astp.macle.manager

import android.util.Log
import com.huawei.astp.macle.model.RsMiniAppInfo

object BackgroundUpdateManager {
    private const val TAG = "BackGroundUpdateManager"

    val appInfos = HashMap<String, RsMiniAppInfo>()

    /**
     * Duplicates are allowed: both add methods append. removePendingUpdate() drops every occurrence
     * of an id.
     */
    val pendingUpdateIds = ArrayList<String>()

    fun addPendingUpdate(mappId: String) {
        if (mappId.isEmpty()) {
            Log.i(TAG, "addUpdateInfo params error")
            return
        }
        // Queues the id without any info, so getAppInfo returns null for it until addUpdateInfo
        // runs.
        pendingUpdateIds.add(mappId)
    }

    fun removePendingUpdate(mappId: String) {
        if (mappId.isEmpty()) {
            Log.i(TAG, "addUpdateInfo params error")
            return
        }
        // Clears both the stored info and every queue entry for the id.
        appInfos.remove(mappId)
        pendingUpdateIds.removeAll { it == mappId }
    }

    fun addUpdateInfo(mappId: String, appInfo: RsMiniAppInfo) {
        if (mappId.isEmpty()) {
            Log.i(TAG, "addUpdateInfo params error")
            return
        }
        pendingUpdateIds.add(mappId)
        // A second call for the same id replaces the stored info but appends the id again.
        appInfos[mappId] = appInfo
    }

    fun getAppInfo(mappId: String): RsMiniAppInfo? {
        if(mappId.isEmpty()) {
            Log.i(TAG, "addUpdateInfo params error")
            return null
        }
        // Returns null both for an id with no stored info and for an empty id.
        return if(appInfos.containsKey(mappId)) appInfos[mappId] else null
    }

}
