/*
 * Holds the one BasePreferences instance bound to the file named "Common", built on the first
 * getInstance call.
 */
package com.huawei.astp.macle.prefs

class CommonPreference private constructor(name: String?) : BasePreferences(name) {
    override val tag: String = "CommonSharePreference"

    companion object {
        @Volatile
        private var instance: CommonPreference? = null
        private val lock = ByteArray(0)
        fun getInstance(): CommonPreference? {
            if (instance == null) {
                synchronized(lock) {
                    if (instance == null) {
                        // The second null check inside the lock stops two threads that both saw
                        // null from each creating an instance.
                        instance = CommonPreference("Common")
                    }
                }
            }
            return instance
        }
    }
}
