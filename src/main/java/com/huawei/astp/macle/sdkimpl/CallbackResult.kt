/*
 * Returns an error code, success flag and info text fixed at construction through MacleResult, and
 * offers one shared failure result.
 */
package com.huawei.astp.macle.sdkimpl

import com.huawei.astp.macle.model.CallbackCodeEnum
import com.huawei.astp.macle.sdk.MacleResult

class CallbackResult(private val errorCode: Int, private val success: Boolean, private val infoText: String) :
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

    companion object {
        /**
         * Shared by every caller; all its fields are read-only vals.
         */
        val FAILURE = CallbackResult(CallbackCodeEnum.FAIL.value, false, "failure")
    }
}
