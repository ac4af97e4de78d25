/*
 * Exception that carries only a message string and fixes its serialVersionUID so serialized
 * instances stay compatible.
 */
package com.huawei.astp.macle.exceptions

class MacleException : Exception {
    constructor(errorMessage: String) : super(errorMessage)

    companion object {
        /**
         * 序列化 ID
         */
        private const val serialVersionUID = 8941736643612143033L
    }
}
