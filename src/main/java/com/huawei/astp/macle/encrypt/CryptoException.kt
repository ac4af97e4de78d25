/*
 * Exception carrying a message, thrown when key setup or decryption fails.
 */
package com.huawei.astp.macle.encrypt

class CryptoException(tips: String) : Exception(tips) {
    companion object {
        const val serialVersionUID = 6515206234481235680L
    }
}
