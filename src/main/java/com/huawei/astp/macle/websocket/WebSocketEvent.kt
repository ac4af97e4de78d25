package com.huawei.astp.macle.websocket

/**
 * Events that WebSocketStateMachine hands to its current state.
 */
enum class WebSocketEvent {
    INIT, OPEN, ON_MSG, ON_ERROR, SEND_MSG, CLOSE_MANUAL, CLOSE_FORCE, CLOSE_END
}
