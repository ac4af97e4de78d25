/*
 * Holds one client's current WebSocketState and forwards each event to it. It adds itself to the
 * event context under "machine" so that state code can reach the engine and call transitionTo.
 */
package com.huawei.astp.macle.websocket

import android.util.Log
import com.huawei.astp.macle.engine.MiniAppEngine
import com.huawei.astp.macle.websocket.state.WebSocketClosingState
import com.huawei.astp.macle.websocket.state.WebSocketConnectingState
import com.huawei.astp.macle.websocket.state.WebSocketInitState
import com.huawei.astp.macle.websocket.state.WebSocketOpenState
import com.huawei.astp.macle.websocket.state.WebSocketState

class WebSocketStateMachine(val engine: MiniAppEngine) {
    companion object {
        const val TAG = "WebSocketStateMachine"

        /**
         * These live in the companion, so every machine shares the same four state objects;
         * CLOSED_STATE is an init state and is where each machine starts.
         */
        val CLOSED_STATE = WebSocketInitState()
        val CONNECTING_STATE = WebSocketConnectingState()
        val CONNECTED_STATE = WebSocketOpenState()
        val CLOSING_STATE = WebSocketClosingState()
    }

    private var state: WebSocketState = CLOSED_STATE
    var previousState: WebSocketState = CLOSED_STATE

    fun handleEvent(stateEvent: WebSocketEvent, context: HashMap<String, Any>) {
        Log.d(this.state.getName(),"handle event: ${stateEvent.name}")
        context["machine"] = this
        this.state.handleEvent(stateEvent, context)
    }

    /**
     * previousState is overwritten here, so handlers read it before transitioning to learn which
     * state began the operation.
     */
    fun transitionTo(newState: WebSocketState) {
        this.previousState = this.state
        this.state = newState
    }
}
