package com.huawei.astp.macle.encrypt.aes

import com.huawei.astp.macle.encrypt.CryptoException
import com.huawei.astp.macle.encrypt.utils.HexCodec
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-CBC with the key as hex text (the work key) or as bytes (the root key). Text that is not
 * hex, too short, or fails to decrypt under the key throws CryptoException.
 */
object AesCbcCipher {
    @Throws(CryptoException::class)
    fun encrypt(content: String, keyHex: String): String = AesCipher.encrypt(content, HexCodec.fromHex(keyHex))

    @Throws(CryptoException::class)
    fun decrypt(content: String, keyHex: String): String = decrypt(content, HexCodec.fromHex(keyHex))

    @Throws(CryptoException::class)
    fun decrypt(content: String, key: ByteArray): String {
        try {
            val data = HexCodec.fromHex(content)
            if (data.size <= AesCipher.IV_LENGTH) {
                throw CryptoException("cipher text too short")
            }
            val cipher = Cipher.getInstance(AesCipher.TRANSFORMATION)
            val iv = IvParameterSpec(data, 0, AesCipher.IV_LENGTH)
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), iv)
            val plain = cipher.doFinal(data, AesCipher.IV_LENGTH, data.size - AesCipher.IV_LENGTH)
            return String(plain, Charsets.UTF_8)
        } catch (e: GeneralSecurityException) {
            throw CryptoException("decrypt failed: ${e.javaClass.simpleName}")
        } catch (e: IllegalArgumentException) {
            throw CryptoException("decrypt failed: not hex")
        }
    }

    /**
     * Stored values have one layout only, so this reads them as decrypt does.
     */
    @Throws(CryptoException::class)
    fun decryptLegacy(content: String, key: ByteArray): String = decrypt(content, key)
}
