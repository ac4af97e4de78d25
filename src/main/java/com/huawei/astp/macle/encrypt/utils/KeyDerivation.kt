package com.huawei.astp.macle.encrypt.utils

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Builds the 256-bit root key: the three hex components are XORed into one secret, which PBKDF2
 * stretches with the salt (HMAC-SHA256, or HMAC-SHA1 where the platform lacks it).
 */
object KeyDerivation {
    private const val ITERATIONS = 10000
    private const val KEY_BITS = 256

    fun derive(
        firstHex: String,
        secondHex: String,
        thirdHex: String,
        salt: ByteArray,
        useSha256: Boolean
    ): ByteArray {
        val parts = listOf(firstHex, secondHex, thirdHex).map { HexCodec.fromHex(it) }
        val secret = ByteArray(parts.maxOf { it.size })
        for (part in parts) {
            for (i in part.indices) {
                secret[i] = (secret[i].toInt() xor part[i].toInt()).toByte()
            }
        }
        val algorithm = if (useSha256) "PBKDF2WithHmacSHA256" else "PBKDF2WithHmacSHA1"
        val spec = PBEKeySpec(HexCodec.toHex(secret).toCharArray(), salt, ITERATIONS, KEY_BITS)
        return SecretKeyFactory.getInstance(algorithm).generateSecret(spec).encoded
    }
}
