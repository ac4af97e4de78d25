package com.huawei.astp.macle.engine

/**
 * Something that runs JavaScript: the callbacks of the JS bridges answer through it.
 */
interface JsRunnable {
    fun runJavaScript(code: String)
}
