/*
 * Serves a mini-app's key-value storage commands from a shared-preferences store private to its
 * appId. dispatchCommand parses the JSON parameters and routes to set, get, remove, clear or info;
 * each reports through the callback with an errMsg. Values are saved as a {"data": value} string,
 * optionally encrypted with SecretCipher, and getStorage unwraps that envelope. currentSize is
 * cached and recomputed after every set, remove and clear, and getStorageInfo reports the cached
 * figure.
 */
package com.huawei.astp.macle.manager

import android.app.Activity
import android.util.Log
import com.huawei.astp.macle.R
import com.huawei.astp.macle.encrypt.CryptoException
import com.huawei.astp.macle.encrypt.SecretCipher
import com.huawei.astp.macle.model.MiniAppType
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.store.SharedPrefsStore
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class StorageManager(
    private val appId: String,
    private val activity: Activity,
    private val appType: String
) {
    /**
     * For example, appId "abc" gives the store name "macle.abc", which keeps each app's data
     * apart.
     */
    private val storageName: String = String.format("%s.%s", "macle", appId)
    private val store = SharedPrefsStore(activity.applicationContext, storageName)
    /**
     * Computed once at construction, then refreshed only by the mutating commands.
     */
    private var currentSize: Long = calculateCurrentSize()

    fun clearStorage(callback: MacleJsCallback) {
        store.clearAllSync()
        val payload = JSONObject().apply {
            put("errMsg", "clearStorage:ok")
        }
        callback.success(payload)
        currentSize = calculateCurrentSize()
    }

    /**
     * Returns 0 when there is no file, the file is missing, or the store has no keys, so an
     * emptied file still on disk counts as zero. Otherwise it returns the whole file length, not
     * the sum of the values.
     */
    fun calculateCurrentSize(): Long {
        val storageFile = store.getPrefsFile() ?: return 0
        return if (storageFile.exists()) {
            if (store.getAllKeys().isEmpty()) 0 else storageFile.length()
        } else {
            0
        }
    }

    /**
     * Unlike clearStorage, this also deletes the file, sends no callback and leaves currentSize
     * unchanged.
     */
    fun clearStorageFile() {
        store.clearAllSync()
        val storageFile = store.getPrefsFile()
        storageFile?.delete()
    }

    fun getStorageInfo(callback: MacleJsCallback) {
        val allStorageKeys = store.getAllKeys()
        // An empty store is reported as a failure rather than as an empty key list.
        if (allStorageKeys.isEmpty()) {
            val errMsg = activity.getString(R.string.returnNull)
            reportFailure(errMsg, callback)
            return
        }
        val result = JSONObject()
        result.put("keys", JSONArray(allStorageKeys.toTypedArray()))
        // Bytes are shown as kilobytes with three decimals, so 2048 gives "2.000". Locale.ROOT
        // keeps the decimal point a dot on every device locale.
        result.put("currentSize", String.format(Locale.ROOT, "%.3f", (currentSize / 1024.toDouble())))
        // 10240 KB equals MAX_STORAGE_BYTES / 1024.
        result.put("limitSize", 10240)
        result.put("errMsg", "getStorageInfo:ok")
        callback.success(result)
    }

    fun reportFailure(msg: String, cb: MacleJsCallback) {
        Log.d("MaFileManager", msg)
        val json = JSONObject()
        json.put("errMsg", msg)
        cb.fail(json)
    }

    fun removeStorage(json: JSONObject, callback: MacleJsCallback) {
        // A missing key and an empty key both fail the same way.
        val key = json.optString("key", "")
        if (key.isEmpty()) {
            reportFailure("removeStorage:fail," + activity.getString(R.string.string_parameterError), callback)
            return
        }
        // The key is not checked for existence, so removing an absent key still reports ok.
        store.removeKeysSync(key)
        val result = JSONObject().apply {
            put("errMsg", "removeStorage:ok")
        }
        callback.success(result)
        currentSize = calculateCurrentSize()
    }

    fun getStorage(json: JSONObject, callback: MacleJsCallback) {
        val key = json.optString("key", "")
        if (key.isEmpty()) {
            reportFailure("getStorage:fail," + activity.getString(R.string.string_parameterError), callback)
            return
        }
        val allStorageKeys = store.getAllKeys()
        // This explicit check gives a missing key its own message instead of an error from reading
        // the value.
        if (!allStorageKeys.contains(key)) {
            reportFailure("getStorage: fail, can not found the key", callback)
            return
        }
        val needDecrypt = json.optBoolean("encrypt", false)
        val storageData = store.getJsonValue(key)
        // Unwraps the {"data": ...} envelope that setStorage wrote.
        val data = JSONObject(storageData.toString()).get("data")
        // The caller's "encrypt" flag must match how the value was stored. A decrypt failure sends
        // its own fail and returns before any success.
        val decryptedData: Any? = if (needDecrypt) {
            try {
                SecretCipher.decrypt(data.toString())
            } catch (e: CryptoException) {
                callback.fail(JSONObject().apply {
                    put("errMsg", "getStorage: fail, decrypt fail for the key")
                })
                return
            }
        } else {
            data
        }
        val result = JSONObject().apply {
            // A null decrypt result is sent as an empty string.
            put("data", decryptedData ?: "")
            put("errMsg", "getStorage:ok")
            // For legacy apps the raw stored value is added too, and it is still ciphertext if the
            // value was encrypted.
            if (appType == MiniAppType.LEGACY.value) {
                put("xm_string_callback_key", data)
            }
        }
        callback.success(result)
    }

    fun handleStorageCommand(command: String, inputParams: String, callback: MacleJsCallback) =
        dispatchCommand(command, inputParams, callback)

    fun callApi(command: String, inputParams: String, callback: MacleJsCallback) = dispatchCommand(command, inputParams, callback)

    fun handle(command: String, inputParams: String, callback: MacleJsCallback) = dispatchCommand(command, inputParams, callback)

    /**
     * Any JSONException, from parsing or from a handler, is reported with its message. Unknown
     * commands get the localized not-supported text.
     */
    fun dispatchCommand(command: String, inputParams: String, callback: MacleJsCallback) {
        try {
            val paramJson = JSONObject(inputParams)
            when (command) {
                "clearStorage" -> clearStorage(callback)
                "getStorageInfo" -> getStorageInfo(callback)
                "getStorage" -> getStorage(paramJson, callback)
                "removeStorage" -> removeStorage(paramJson, callback)
                "setStorage" -> setStorage(paramJson, callback)
                else -> reportFailure(activity.getString(R.string.notSupportStorageCommand), callback)
            }
        } catch (e: JSONException) {
            Log.e(StorageManager::class.java.name, "exception occurred, when " + command)
            reportFailure(e.message ?: "", callback)
        }
    }

    fun setStorage(json: JSONObject, callback: MacleJsCallback) {
        val key = json.optString("key", "")
        if (key.isEmpty()) {
            reportFailure("setStorage:fail," + activity.getString(R.string.string_parameterError), callback)
            return
        }
        val needEncrypt = json.optBoolean("encrypt", false)
        try {
            // "data" is used when present, with "value" as the fallback.
            val value = if (json.has("data")) {
                json.opt("data")
            } else {
                json.opt("value")
            }
            val valueContent = if (needEncrypt) {
                // Only the value's string form is encrypted, so a number or object comes back as a
                // string after decryption.
                SecretCipher.encrypt(value.toString())
            } else {
                value
            }
            val jsonObj = JSONObject().apply {
                put("data", valueContent)
            }
            // The value is written as a serialized envelope, so unencrypted numbers, booleans and
            // objects keep their JSON type when getStorage parses it back.
            store.putStringSync(key, jsonObj.toString())
        } catch (e: JSONException) {
            reportFailure("setStorage:failed, data type not supported", callback)
            return
        }
        val result = JSONObject().apply {
            put("errMsg", "setStorage:ok")
        }
        callback.success(result)
        currentSize = calculateCurrentSize()
    }

    companion object {
        const val MAX_STORAGE_BYTES = 10 * 1024 * 1024 // 10 MB
    }
}
