package com.huawei.astp.macle.util

import com.huawei.astp.macle.encrypt.utils.HexCodec
import java.io.File
import java.security.MessageDigest

/**
 * Message digests as lower-case hex. Text is hashed as UTF-8, bytes as they are.
 */
object Digests {
    fun sha256(content: String): String = hex("SHA-256", content.toByteArray(Charsets.UTF_8))

    fun md5(content: String): String = hex("MD5", content.toByteArray(Charsets.UTF_8))

    fun sha1(content: String): String = hex("SHA-1", content.toByteArray(Charsets.UTF_8))

    fun sha256(content: ByteArray): String = hex("SHA-256", content)

    fun md5(content: ByteArray): String = hex("MD5", content)

    fun sha1(content: ByteArray): String = hex("SHA-1", content)

    /**
     * SHA-256 of the file's bytes, read in blocks; the package signature is checked over this text.
     */
    fun fileDigest(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.forEachBlock { buffer, bytesRead -> digest.update(buffer, 0, bytesRead) }
        return HexCodec.toHex(digest.digest())
    }

    private fun hex(algorithm: String, bytes: ByteArray): String =
        HexCodec.toHex(MessageDigest.getInstance(algorithm).digest(bytes))
}
