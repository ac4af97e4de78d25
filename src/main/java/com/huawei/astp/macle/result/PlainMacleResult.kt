/*
 * Returns an error code, success flag and info text, each fixed at construction, through the
 * MacleResult accessors.
 */
package com.huawei.astp.macle.result

import com.huawei.astp.macle.sdk.MacleResult

class PlainMacleResult(private val errorCode: Int, private val success: Boolean, private val infoText: String) :
    MacleResult {
    override fun errorCode(): Int {
        return errorCode
    }

    override fun isSuccess(): Boolean {
        return success
    }

    override fun info(): String {
        return infoText
    }
}
