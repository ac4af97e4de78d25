package com.huawei.astp.macle.record

/**
 * States of RecordController's recorder.
 */
enum class RecordStatus {
    STATUS_READY, STATUS_START, STATUS_PAUSE, STATUS_STOP
}
