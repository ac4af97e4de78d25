/*
 * Wraps one named SharedPreferences file as a string key-value store, checking keys and value
 * sizes before writes. On Android N and later the file is first moved into device-protected
 * storage, and all reads and writes then go through that context. Strings are stored as the JSON
 * text {"data": value} and JSON objects as {"data": object, "type": "object"}; getJsonValue
 * reverses both shapes. Each write and clear has a Sync form that commits and returns the outcome,
 * and an Async form that applies in the background without a result.
 */
package com.huawei.astp.macle.store

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.text.TextUtils
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.HashSet

/**
 * storage about Key-Value pairs
 */
class SharedPrefsStore(private val appContext: Context, private val name: String) {

    /**
     * Declared before prefs because property initializers run in order: the migration must finish
     * before the preferences are opened from the returned context.
     */
    private val storageContext = migrateSharedPrefs(appContext, name)
    private val prefs = storageContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    companion object {
        private const val TAG = "MaSpStore"

        private const val SHARED_PREFS_DIR = "shared_prefs"
        private const val XML_SUFFIX = ".xml"

        // Once the backing file reaches 10MB, further non-empty writes are rejected by
        // isValueValid.
        private const val FILE_SIZE_LIMIT = 10 * 1024 * 1024L // 10MB
        private const val VALUE_SIZE_LIMIT = 1024 * 1024L // 1MB

        private const val TYPE_OBJECT = "object"
    }

    private fun isKeyValid(key: String): Boolean {
        if (TextUtils.isEmpty(key)) {
            Log.e(TAG, "key is empty， invalid")
            return false
        } else {
            return true
        }
    }

    private fun isValueValid(value: String): Boolean {
        if (TextUtils.isEmpty(value)) {
            Log.w(TAG, "value is empty")
            // Empty values skip both size checks, so they are always accepted.
            return true
        }

        val valueSize = value.toByteArray(StandardCharsets.UTF_8).size.toLong()
        // Measured in UTF-8 bytes, not characters: a value of exactly 1,048,576 bytes already
        // fails because the test is >=.
        if (valueSize >= VALUE_SIZE_LIMIT) {
            Log.e(TAG, "value length exceed limit")
            return false
        }

        // With no entries stored, the file size is not read at all.
        if (prefs.all.isEmpty()) {
            return true
        }

        return try {
            val fileSize = getPrefsFile()?.length() ?: 0L
            if (fileSize >= FILE_SIZE_LIMIT) {
                return false
            }
            true
        } catch (e: SecurityException) {
            Log.e(TAG, "get file length failed")
            false
        }
    }

    val prefsFile: File?
        @JvmName("prefsFile") get() = getPrefsFile()

    fun getFile(): File? = getPrefsFile()

    fun getPrefsFile(): File? {
        // The path is the parent of filesDir plus /shared_prefs/<name>.xml, so it points into the
        // device-protected directory when migration ran; it is null when filesDir has no parent.
        // The File is returned whether or not it exists.
        val parent = storageContext.filesDir.parent ?: return null
        val dir = StringBuilder(parent)
            .append(File.separator).append(SHARED_PREFS_DIR)
            .append(File.separator).append(name).append(XML_SUFFIX)
            .toString()

        return File(dir)
    }

    private fun isParamValid(key: String, value: String): Boolean {
        return isKeyValid(key) && isValueValid(value)
    }

    fun clearCache(): Boolean = clearAllSync()

    fun clear(): Boolean = clearAllSync()

    fun clearAllSync(): Boolean {
        return prefs.edit().clear().commit()
    }

    val allKeys: Set<String>
        @JvmName("allKeys") get() = getAllKeys()

    fun getAllKeys(): Set<String> {
        if (isEmpty2()) {
            return HashSet()
        }

        return prefs.all.keys
    }

    fun putString(key: String, value: String): Boolean = putStringSync(key, value)

    fun putStringSync(key: String, value: String): Boolean {
        if (!isParamValid(key, value)) {
            Log.e(TAG, "param invalid.")
            return false
        }

        // For example putString("k", "abc") stores the text {"data":"abc"}.
        val value = JSONObject().put("data", value)
        return prefs.edit().putString(key, value.toString()).commit()
    }

    fun clearAllAsync() {
        prefs.edit().clear().apply()
    }

    fun getString(key: String, defaultValue: String): String? {
        return try {
            prefs.getString(key, defaultValue)
        } catch (e: ClassCastException) {
            Log.e(TAG, "catch Exception when get String key")
            Log.d(TAG, "exception message: " + e.message)
            defaultValue
        }
    }

    fun putStringAsync(key: String, value: String) {
        if (!isParamValid(key, value)) {
            Log.e(TAG, "param invalid.")
            return
        }

        val value = JSONObject().put("data", value)
        prefs.edit().putString(key, value.toString()).apply()
    }

    fun getValue(key: String): Any? = getJsonValue(key)

    /** The value as setStorage stores it: its envelope {"data": value} unwrapped; null when missing. */
    fun getObjectSync(key: String): Any? =
        (getJsonValue(key) as? String)?.let { runCatching { JSONObject(it).opt("data") }.getOrNull() }

    fun getJsonValue(key: String): Any? {
        try {
            val str = getString(key, "")
            // A missing key yields "", which JSONObject rejects, so the catch below turns it into
            // null; stored text that is not JSON takes the same path.
            val value = JSONObject(str!!)
            if (!value.has("data")) {
                return null
            }

            val type = value.opt("type")
            if (type == TYPE_OBJECT) {
                // Object entries hold the nested object under data; optString gives its JSON text,
                // which is parsed back into a JSONObject.
                val json = value.optString("data")
                return JSONObject(json)
            }

            // Any other entry returns data as a string, e.g. {"data":"abc"} gives "abc".
            return value.optString("data")
        } catch (e: Exception) {
            Log.e(TAG, "catch Exception when get String key")
            Log.d(TAG, "exception message: " + e.message)
            return null
        }
    }

    fun putObjectSync(key: String, value: Any): Boolean {
        if (value !is JSONObject) {
            Log.e(TAG, "unsupported value type")
            return false
        }

        // The size check runs on the object's own JSON text, before the wrapper with data and type
        // is added.
        if (!isParamValid(key, value.toString())) {
            Log.e(TAG, "param invalid")
            return false
        }

        val rst = JSONObject().put("data", value).put("type", TYPE_OBJECT)
        return prefs.edit().putString(key, rst.toString()).commit()
    }

    private fun buildRemoveEditor(vararg keys: String): SharedPreferences.Editor {
        val editor = prefs.edit()
        // With no keys the editor is returned unchanged, so committing it removes nothing.
        if (keys.isEmpty()) {
            return editor
        }

        for (key in keys) {
            editor.remove(key)
        }

        return editor
    }

    fun removeKeysSync(vararg keys: String): Boolean {
        return buildRemoveEditor(*keys).commit()
    }

    fun removeKeysAsync(vararg keys: String) {
        buildRemoveEditor(*keys).apply()
    }

    private fun isEmpty2(): Boolean {
        return prefs.all.isNullOrEmpty()
    }

    private fun migrateSharedPrefs(context: Context, key: String): Context {
        // moveSharedPreferencesFrom moves the named file from credential-protected into
        // device-protected storage; the device context is returned even when the move reports
        // failure, so prefs is opened there either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // in N
            val deviceContext = context.createDeviceProtectedStorageContext()
            if (!deviceContext.moveSharedPreferencesFrom(context, key)) {
                Log.e("ContentValues", "failed to migrate shared pref:" + key)
            }
            Log.i("ContentValues", "in N, migrate ok")
            return deviceContext
        }
        return context
    }

}
