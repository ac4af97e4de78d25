/*
 * Holds a derived root key and hands it out only as copies. The companion factory builds an
 * instance and passes its three hex components and hex salt, by position, to the member
 * initWithSalt. That method decodes the salt and calls initKey, which calls KeyDerivation.derive
 * with a SHA-256 flag chosen by API level and stores the result.
 */
package com.huawei.astp.macle.encrypt.utils

import android.os.Build
import android.util.Log

class RootKey private constructor() {

    companion object Factory {
        const val TAG = "d"

        fun initWithSalt(
            firstRootKeyComp: String,
            secondRootKeyComp: String,
            thirdRootKeyComp: String,
            salt: String
        ): RootKey {
            val rootKey = RootKey()
            rootKey.initWithSalt(firstRootKeyComp, secondRootKeyComp, thirdRootKeyComp, salt)
            return rootKey
        }
    }

    private var keyBytes: ByteArray? = null

    /**
     * Reading this before initKey has run throws; cloning lets callers change the returned array
     * without touching the stored key.
     */
    val keyBytesCopy: ByteArray
        get() = keyBytes!!.clone()

    fun initWithSalt(
        rootRandomHmacKeyHex: String,
        rootKDFKeyHex: String,
        rootHmacKeyHex: String,
        rootSaltHex: String
    ) {
        val salt = HexCodec.fromHex(rootSaltHex)
        return initKey(rootRandomHmacKeyHex, rootKDFKeyHex, rootHmacKeyHex, salt)
    }

    fun initKey(
        rootRandomHmacKeyHex: String,
        rootKDFKeyHex: String,
        rootHmacKeyHex: String,
        salt: ByteArray
    ) {
        var useSHA256PRNG = true
        // Below Android O the derivation gets false for the SHA-256 flag, so the two API ranges
        // call derive with different settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            useSHA256PRNG = false
            Log.i(TAG, "initRootKey: sha1")
        } else {
            Log.i(TAG, "initRootKey: sha256")
        }
        keyBytes = KeyDerivation.derive(
            rootRandomHmacKeyHex, rootKDFKeyHex, rootHmacKeyHex, salt,
            useSHA256PRNG
        )
    }
}
