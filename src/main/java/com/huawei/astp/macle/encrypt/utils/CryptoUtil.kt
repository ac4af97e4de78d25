/*
 * Thin wrappers that run AES encryption and decryption with a RootKey, handing each cipher call a
 * fresh copy of the key bytes. A null input throws at the !! before any cipher runs.
 */
package com.huawei.astp.macle.encrypt.utils

import com.huawei.astp.macle.encrypt.aes.AesCbcCipher
import com.huawei.astp.macle.encrypt.aes.AesCipher

object CryptoUtil {
    fun encrypt(plainText: String?, rootKey: RootKey): String {
        return AesCipher.encrypt(plainText!!, rootKey.keyBytesCopy)
    }

    fun decrypt(plainText: String?, rootKey: RootKey): String {
        return AesCbcCipher.decrypt(plainText!!, rootKey.keyBytesCopy)
    }

    fun decryptLegacy(message: String?, rootKey: RootKey): String {
        return AesCbcCipher.decryptLegacy(message!!, rootKey.keyBytesCopy)
    }
}
