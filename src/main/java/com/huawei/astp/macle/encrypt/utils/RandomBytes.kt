/*
 * Produces random bytes and their hex form from SecureRandom. It prefers the platform's strong
 * instance on Android O and later and falls back to SHA1PRNG otherwise. randomHex encodes whatever
 * randomBytes returns, so a failed generation reaches callers of both methods.
 */
package com.huawei.astp.macle.encrypt.utils

import android.os.Build
import android.util.Log
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

object RandomBytes {
    const val TAG = "EncryptUtil"

    fun randomBytes(len: Int): ByteArray {
        val binData = ByteArray(len)
        var secureRandom: SecureRandom? = null
        try {
            // getInstanceStrong exists only from API 26 (O); a NoSuchAlgorithmException here just
            // leaves secureRandom null for the fallback below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                secureRandom = SecureRandom.getInstanceStrong()
            }
        } catch (e: NoSuchAlgorithmException) {
            Log.e(TAG, "getSecureRandomBytes: NoSuchAlgorithmException")
        }
        try {
            // Fall back to SHA1PRNG when no strong instance is available
            if (secureRandom == null) {
                secureRandom = SecureRandom.getInstance("SHA1PRNG")
            }
            secureRandom!!.nextBytes(binData)
        } catch (e: NoSuchAlgorithmException) {
            Log.e(TAG, "getSecureRandomBytes getInstance: NoSuchAlgorithmException")
            // On any failure callers get a zero-length array instead of an exception, so a caller
            // expecting len bytes must check the size.
            return byteArrayOf()
        } catch (e: Exception) {
            Log.e(TAG, "getSecureRandomBytes getInstance: exception : ${e.message}")
            return byteArrayOf()
        }
        return binData
    }

    fun randomHex(len: Int): String {
        return HexCodec.toHex(randomBytes(len))
    }
}
