/*
 * Reports device, locale and build properties and produces a persistent device id. getDeviceId
 * tries widevineId, then orCreateUuid; both read and write the same preference key, so whichever
 * id is stored first is what both return on later calls.
 */
package com.huawei.astp.macle.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.media.MediaDrm
import android.os.Build
import android.util.Log
import com.huawei.astp.macle.prefs.MaclePreference
import com.huawei.astp.macle.websocket.lib.util.TextUtils2
import java.util.Locale
import java.util.UUID

object SystemUtil {
    private const val DEVICE_ID_KEY = "deviceId"
    private const val TAG = "[SystemUtil]"

    @JvmStatic
    fun getBrand(): String {
        return Build.BRAND
    }

    fun getLocaleTag(): String {
        // Joins language and country, e.g. en-US; with no country it ends in a bare hyphen, such
        // as en-.
        return Locale.getDefault().language + "-" + Locale.getDefault().country
    }

    val availableLocales: Array<Locale>
        get() = Locale.getAvailableLocales()
    fun getModel(): String = Build.MODEL

    fun getDeviceId(context: Context): String {
        val sb = StringBuilder()
        try {
            val widevineId = widevineId
            if (!TextUtils2.isEmpty(widevineId)) {
                sb.append(widevineId)
                Log.i(TAG, "get widevineId as deviceId")
                return sb.toString()
            }
            val uuid = orCreateUuid
            if (!TextUtils2.isEmpty(uuid)) {
                sb.append(uuid)
                Log.i(TAG, "get uuid as deviceId")
                return sb.toString()
            }
        } catch (e: Exception) {
            Log.i(TAG, "get uuid as deviceId")
            sb.append(orCreateUuid)
        }
        return sb.toString()
    }

    fun getOsVersion(): String = Build.VERSION.RELEASE
    val orCreateUuid: String?
        get() {
            // A fresh random UUID without hyphens, 32 hex characters, is made on every call but
            // only kept when nothing is stored yet.
            val deviceId = UUID.randomUUID().toString().replace("-", "")
            // return the stored id if present, else the new one
            val id = MaclePreference.getInstance()?.getString(DEVICE_ID_KEY, deviceId)
            // store the id again
            MaclePreference.getInstance()?.setString(DEVICE_ID_KEY, id)
            return id
        }
    val widevineId: String
        get() {
            // Check and return the saved Widevine ID if available
            val id = MaclePreference.getInstance()?.getString(DEVICE_ID_KEY, null)
            // If the saved Widevine ID exists and is valid, return it
            if (!TextUtils2.isEmpty(id)) {
                return id.toString()
            }
            var widevineDrm: MediaDrm? = null
            try {
                // Generate a MediaDrm instance and extract the device-unique ID
                val wideVineUuid = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)
                // Initialize MediaDrm with the Widevine UUID
                widevineDrm = MediaDrm(wideVineUuid)
                // Get the device unique ID property
                val widevineIdBytes = widevineDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
                val wvId = StringBuilder()
                // Each byte becomes two lowercase hex digits, negative bytes included, e.g. 0x0a
                // and -1 give 0aff.
                for (byte in widevineIdBytes) {
                    val hex = String.format("%02x", byte)
                    wvId.append(hex)
                }
                // save pref
                MaclePreference.getInstance()?.setString(DEVICE_ID_KEY, wvId.toString())
                return wvId.toString()
            } catch (e: Exception) {
                // On failure nothing is stored and an empty string is returned; the DRM object is
                // released in finally on every path.
                Log.e(TAG, "get WidevineId failed")
                return ""
            } finally {
                widevineDrm?.release()
            }
        }

    fun isDebuggable(context: Context): Boolean {
        return try {
            val appInfo = context.applicationInfo
            // Kotlin's infix and binds tighter than !=, so this tests whether the debuggable bit
            // is set in flags.
            0 != appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
        } catch (e: Exception) {
            false
        }
    }
}
