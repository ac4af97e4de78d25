/*
 * Told to flush; each implementer decides what flushing does.
 */
package com.huawei.astp.macle.listener

interface FlushListener {
    fun flush()
}
