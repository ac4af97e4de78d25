/*
 * Holds the one BasePreferences instance bound to the file named "Constant"; unlike its sibling
 * holders, getInstance returns a non-null type.
 */
package com.huawei.astp.macle.prefs

class ConstantPreference private constructor(name: String?) : BasePreferences(name) {
    override val tag: String = "ConstantSharePreference"

    companion object {
        private val lock = ByteArray(0)
        @Volatile
        private var instance: ConstantPreference? = null
        fun getInstance(): ConstantPreference {
            if (instance == null) {
                synchronized(lock) {
                    if (instance == null) {
                        instance = ConstantPreference("Constant")
                    }
                }
            }
            // Set before this line runs, either by this call or by an earlier one, so !! does not
            // throw here.
            return instance!!
        }
    }
}
