/*
 * Maps the class name of a hosting Activity to the mini-app running in it, so an Activity can look
 * up its app and callers can list every registered app id.
 */
package com.huawei.astp.macle.manager

import com.huawei.astp.macle.store.MacleAppImpl

object ActivityAppRegistry {
    /**
     * A map of applications. The key is the name of the corresponding Activity.
     */
    private val appsByActivity: MutableMap<String, MacleAppImpl> = mutableMapOf()

    fun register(activityClassName: String, maApp: MacleAppImpl) {
        // Registering the same class name again replaces the previous app.
        appsByActivity[activityClassName] = maApp
    }

    fun getApp(activityClassName: String): MacleAppImpl? {
        return appsByActivity[activityClassName]
    }

    fun unregister(activityClassName: String) {
        appsByActivity.remove(activityClassName)
    }

    /**
     * Ids come out in the map's insertion order, and one app registered under two names appears
     * twice.
     */
    fun getAppIds(): List<String> {
        val appIds = mutableListOf<String>()
        for (maAppImpl in appsByActivity.values) {
            appIds.add(maAppImpl.appId)
        }
        return appIds
    }
}
