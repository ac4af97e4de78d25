/*
 * Encrypts UTF-8 text with AES-CBC under a raw key, puts a random IV in front of the cipher text
 * and returns both as one hex string.
 */
package com.huawei.astp.macle.encrypt.aes

import com.huawei.astp.macle.encrypt.CryptoException
import com.huawei.astp.macle.encrypt.utils.HexCodec
import com.huawei.astp.macle.encrypt.utils.RandomBytes
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES/CBC/PKCS5Padding with a fresh random 16-byte IV; the result is hex of IV followed by the
 * cipher text, the layout AesCbcCipher.decrypt reads.
 */
object AesCipher {
    const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    const val IV_LENGTH = 16

    @Throws(CryptoException::class)
    fun encrypt(content: String, key: ByteArray): String {
        // Each call draws a new IV, so equal texts encrypt differently; decrypt takes the first 16
        // bytes back as the IV.
        val iv = RandomBytes.randomBytes(IV_LENGTH)
        // CBC needs an IV of exactly 16 bytes, so a shorter random result stops here with a
        // CryptoException.
        if (iv.size != IV_LENGTH) {
            throw CryptoException("no random iv")
        }
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            // A 5-byte text pads to one 16-byte block, so with the IV the result is 32 bytes, or
            // 64 hex digits.
            return HexCodec.toHex(iv + cipher.doFinal(content.toByteArray(Charsets.UTF_8)))
        } catch (e: GeneralSecurityException) {
            // The message names only the exception's class.
            throw CryptoException("encrypt failed: ${e.javaClass.simpleName}")
        }
    }
}
