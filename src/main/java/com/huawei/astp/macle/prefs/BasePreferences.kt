/*
 * Wraps one named Android SharedPreferences file in typed getters and setters that fall back
 * quietly while the SDK is not ready. Every accessor first calls isAvailable, which opens the file
 * through the SDK's current app context on its first success and caches it in prefs, so later
 * calls skip the SDK check. Until then, reads return the caller's default, getAll returns null,
 * and writes, remove2 and clear2 return false. Once the file is open, each write commits
 * synchronously and returns commit's result.
 */
package com.huawei.astp.macle.prefs

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder

/**
 * The name picks the preferences file; each subclass passes its own fixed name, so each singleton
 * reads and writes a separate file.
 */
open class BasePreferences(private val name: String?) {
    /**
     * Null until isAvailable succeeds and never reset afterwards, which is why every !! below runs
     * only after that check returned true.
     */
    private var prefs: SharedPreferences? = null
    open val tag: String = "BaseSharedPreferences"

    /**
     * The set* methods call the matching put*2 method and drop its Boolean, so the caller cannot
     * tell a skipped write from a committed one.
     */
    fun setString(key: String?, value: String?) {
        putString2(key, value)
    }

    fun saveString(key: String?, value: String?) = setString(key, value)

    fun setLong(key: String?, value: Long) {
        putLong2(key, value)
    }

    fun setBoolean(key: String?, value: Boolean) {
        putBoolean2(key, value)
    }

    fun setFloat(key: String?, value: Float) {
        putFloat2(key, value)
    }

    fun setInt(key: String?, value: Int) {
        putInt2(key, value)
    }

    fun getString(key: String?, defValue: String?): String? {
        if (!isAvailable()) {
            return defValue
        }
        return prefs!!.getString(key, defValue)
    }

    fun getLong(key: String?, defaultValue: Long): Long {
        if (!isAvailable()) {
            return defaultValue
        }
        return prefs!!.getLong(key, defaultValue)
    }

    fun getBoolean(key: String?, defaultValue: Boolean): Boolean {
        if (!isAvailable()) {
            return defaultValue
        }
        try {
            return prefs!!.getBoolean(key, defaultValue)
        } catch (e: ClassCastException) {
            Log.e(tag, "occur ClassCastException")
        }
        return defaultValue
    }

    fun getFloat(key: String?, defaultValue: Float): Float {
        if (!isAvailable()) {
            return defaultValue
        }
        return prefs!!.getFloat(key, defaultValue)
    }

    fun getInt(key: String?, defaultValue: Int): Int {
        if (!isAvailable()) {
            return defaultValue
        }
        return prefs!!.getInt(key, defaultValue)
    }

    fun putString2(key: String?, value: String?): Boolean {
        return if (!isAvailable()) {
            false
        } else prefs!!.edit().putString(key, value).commit()
    }

    fun putLong2(key: String?, value: Long): Boolean {
        return if (!isAvailable()) {
            false
        } else prefs!!.edit().putLong(key, value).commit()
    }

    fun putBoolean2(key: String?, value: Boolean): Boolean {
        return if (!isAvailable()) {
            false
        } else prefs!!.edit().putBoolean(key, value).commit()
    }

    fun putFloat2(key: String?, value: Float): Boolean {
        return if (!isAvailable()) {
            false
        } else prefs!!.edit().putFloat(key, value).commit()
    }

    fun putInt2(key: String?, value: Int): Boolean {
        return if (!isAvailable()) {
            false
        } else prefs!!.edit().putInt(key, value).commit()
    }

    fun remove2(key: String?): Boolean {
        return if (!isAvailable()) {
            false
        } else prefs!!.edit().remove(key).commit()
    }

    fun clear2(): Boolean {
        return if (!isAvailable()) {
            false
        } else prefs!!.edit().clear().commit()
    }

    fun contains(key: String?): Boolean {
        return if (!isAvailable()) {
            false
        } else prefs!!.contains(key)
    }

    fun getAll(): Map<String?, *>? {
        return if (!isAvailable()) {
            null
        } else prefs!!.all
    }

    fun isAvailable(): Boolean {
        if (prefs != null) return true
        try {
            // check throws IllegalStateException while the SDK is uninitialized, so a call before
            // init returns false without caching, and the next call tries again.
            check(SdkInstanceHolder.isInitialized())
            prefs = SdkInstanceHolder.getCurrentInstance().appContext.applicationContext!!.getSharedPreferences(name, Context.MODE_PRIVATE)
        } catch (e: IllegalStateException) {
            Log.i(tag, "getSharedPreferences IllegalStateException")
            return false
        }
        return true
    }

}
