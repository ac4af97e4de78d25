package com.huawei.astp.macle.log.callback

/**
 * Told the outcome of one log upload.
 */
interface LogUploadCallback {
    fun onSubmitSuccess()

    fun fail(errorMsg: String)
}
