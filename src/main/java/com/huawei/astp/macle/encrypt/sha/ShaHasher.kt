package com.huawei.astp.macle.encrypt.sha

import com.huawei.astp.macle.util.Digests

object ShaHasher {
    /**
     * SHA-256 of the UTF-8 text, as lower-case hex.
     */
    fun hash(content: String): String = Digests.sha256(content)
}
