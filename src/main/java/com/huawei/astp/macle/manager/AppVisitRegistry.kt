package com.huawei.astp.macle.manager

import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder

/**
 * App Visit Registry
 * Register and manage appID, visitID
 */
object AppVisitRegistry {
    // key: appId  value:visitId
    private val visitIds = HashMap<String, String>(6)

    /**
     * Saving Visit ID
     * @param id
     * @param visitId
     */
    fun putVisitId(id: String, visitId: String) {
        visitIds.put(id, visitId)
    }

    /**
     * Generate Visit ID
     * @param appId
     * @return true if a new visit ID was generated, false if one already existed
     */
    fun registerVisit(appId: String): Boolean {
        // An existing visit ID is kept, so repeated calls never reset its timestamp; call
        // removeVisitId first to start a new visit.
        if (visitIds.contains(appId)) {
            return false
        }
        val uidHash = SdkInstanceHolder.getCurrentInstance().getEventHandler().getUidHash()
        var userId = uidHash ?: "unknown"
        // only a real uid hash is shortened to its last 5 characters
        if (uidHash != null && userId.length >= 5) {
            // userId equals uidHash here, so this keeps its last 5 characters, e.g. "ab12cd34ef"
            // becomes "d34ef".
            userId = userId.substring(uidHash.length - 5)
        }
        // Example: "app1_d34ef_1700000000000" (appId, user part, epoch milliseconds).
        visitIds[appId] = "${appId}_${userId}_${System.currentTimeMillis()}"
        return true
    }

    /**
     * Getting Visit ID
     * @param appId
     * @return visitId
     */
    fun getVisitId(appId: String): String {
        // Empty string when no visit is registered for this appId.
        return visitIds[appId] ?: ""
    }

    fun removeVisitId(appId: String): Boolean {
        if (!visitIds.contains(appId)) {
            return false
        }
        visitIds.remove(appId)
        return true
    }
}
