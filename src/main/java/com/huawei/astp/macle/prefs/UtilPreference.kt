/*
 * Holds the one BasePreferences instance bound to the file named "Util", created lazily by
 * getInstance.
 */
package com.huawei.astp.macle.prefs

class UtilPreference private constructor(name: String?) : BasePreferences(name) {
    override val tag: String = "UtilSharePreference"

    companion object {
        @Volatile
        private var instance: UtilPreference? = null
        private val lock = ByteArray(0)
        fun getInstance(): UtilPreference? {
            if (instance == null) {
                synchronized(lock) {
                    if (instance == null) {
                        instance = UtilPreference("Util")
                    }
                }
            }
            // Never null at this point, though the declared return type is nullable, so callers
            // still need a null check or !!.
            return instance
        }
    }
}
