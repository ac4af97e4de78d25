/*
 * Message-only exception, separate from MacleException, with its own fixed serialVersionUID for
 * Java serialization.
 */
package com.huawei.astp.macle.exceptions

class MacleFailureException(errorMsg: String) : Exception(errorMsg) {

    companion object {
        /**
         * 序列化 ID
         */
        private const val serialVersionUID = 5861930672877475405L
    }
}
