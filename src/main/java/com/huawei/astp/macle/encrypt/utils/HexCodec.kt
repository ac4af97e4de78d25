package com.huawei.astp.macle.encrypt.utils

/**
 * Lower-case hex text for key material and cipher text.
 */
object HexCodec {
    fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Throws IllegalArgumentException on odd length or a non-hex digit.
     */
    fun fromHex(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "odd hex length" }
        return ByteArray(hex.length / 2) { i ->
            val hi = Character.digit(hex[2 * i], 16)
            val lo = Character.digit(hex[2 * i + 1], 16)
            require(hi >= 0 && lo >= 0) { "not a hex digit" }
            ((hi shl 4) or lo).toByte()
        }
    }
}
