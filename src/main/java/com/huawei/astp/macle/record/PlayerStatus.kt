package com.huawei.astp.macle.record

/**
 * States of VoicePlayerManager's player.
 */
enum class PlayerStatus {
    STATUS_READY, STATUS_PREPARING, STATUS_START, STATUS_STOP
}
