/*
 * Holds the one BasePreferences instance bound to the file named "Macle", created lazily under a
 * private lock.
 */
package com.huawei.astp.macle.prefs

class MaclePreference private constructor(name: String?) : BasePreferences(name) {
    override val tag: String = "MacleSharePreference"

    companion object {
        @Volatile
        private var instance: MaclePreference? = null
        private val lock = ByteArray(0)
        fun getInstance(): MaclePreference? {
            if (instance == null) {
                synchronized(lock) {
                    if (instance == null) {
                        instance = MaclePreference("Macle")
                    }
                }
            }
            return instance
        }
    }
}
