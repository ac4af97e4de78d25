/*
 * Reads the active network from ConnectivityManager and radio details from WifiManager and
 * TelephonyManager. When a system service or reading is missing, each reader falls back: false or
 * NONE when there is no active network, and NO_SIGNAL when there is no strength reading. Cellular
 * networks are split further by mobileType into generation names.
 */
package com.huawei.astp.macle.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.TelephonyManager

/**
 * Network type names: "WIFI", "2G", "3G", "4G", "5G", "NONE" (not connected) and "UNKNOWN".
 * Signal strengths are in dBm; -115 stands for no reading.
 */
object NetworkUtils {
    private const val NO_SIGNAL = -115

    /**
     * True only when an active network exists and advertises internet capability. Validation is
     * not checked, so an unvalidated network still counts as connected.
     */
    fun isConnected(context: Context): Boolean = capabilities(context)
        ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    fun getNetworkType(context: Context): String {
        val caps = capabilities(context) ?: return "NONE"
        return when {
            // Wi-Fi is tested first, so a network with both Wi-Fi and cellular transports reports
            // WIFI.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> mobileType(context)
            else -> "UNKNOWN"
        }
    }

    @Suppress("DEPRECATION")
    fun getWifiSignalStrength(context: Context): Int {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        return wifi?.connectionInfo?.rssi ?: NO_SIGNAL
    }

    fun getMobileSignalStrength(context: Context): Int {
        // getCellSignalStrengths needs API 29, so older releases always get NO_SIGNAL.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return NO_SIGNAL
        }
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // Only the first reported cell is read, and an empty list gives NO_SIGNAL.
        return telephony?.signalStrength?.cellSignalStrengths?.firstOrNull()?.dbm ?: NO_SIGNAL
    }

    private fun capabilities(context: Context): NetworkCapabilities? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        // No active network yields null, which getNetworkType maps to NONE and isConnected to
        // false.
        return cm.getNetworkCapabilities(cm.activeNetwork ?: return null)
    }

    @Suppress("DEPRECATION")
    private fun mobileType(context: Context): String {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val type = try {
            telephony?.networkType ?: TelephonyManager.NETWORK_TYPE_UNKNOWN
        } catch (e: SecurityException) {
            // Reading the type needs READ_PHONE_STATE from API 30.
            TelephonyManager.NETWORK_TYPE_UNKNOWN
        }
        // Any type not listed, such as UMTS or HSPA, falls to 3G. IWLAN, cellular service over
        // Wi-Fi, is reported as 4G.
        return when (type) {
            TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_GSM -> "2G"
            TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> "4G"
            TelephonyManager.NETWORK_TYPE_NR -> "5G"
            TelephonyManager.NETWORK_TYPE_UNKNOWN -> "UNKNOWN"
            else -> "3G"
        }
    }
}
