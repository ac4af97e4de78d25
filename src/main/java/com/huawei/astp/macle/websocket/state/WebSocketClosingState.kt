/*
 * Handles events while a client is closing. A close callback finishes the shutdown through the
 * shared close handler, an error reports a failed close, and a forced close shuts the client down
 * through StateHandlers. The three handler overrides only delegate to
 * WebSocketState.StateHandlers, the same as the interface defaults.
 */
package com.huawei.astp.macle.websocket.state

import android.util.Log
import com.huawei.astp.macle.engine.MiniAppEngine
import com.huawei.astp.macle.websocket.MaWebSocketClient
import com.huawei.astp.macle.websocket.WebSocketEvent
import com.huawei.astp.macle.websocket.WebSocketStateMachine

class WebSocketClosingState: WebSocketState {
    private val name = "WebSocketClosingState"

    override fun getName(): String = this.name

    override fun onClientCreated(client: MaWebSocketClient, engine: MiniAppEngine): Any {
        return WebSocketState.StateHandlers.onClientCreated(this, client, engine)
    }

    override fun handleError(exMsg: String, machine: WebSocketStateMachine): Boolean {
        return WebSocketState.StateHandlers.handleError(this, exMsg, machine)
    }

    override fun handleClose(code: Int, reason: String, remote: Boolean, machine: WebSocketStateMachine): Boolean {
        return WebSocketState.StateHandlers.handleClose(this, code, reason, remote, machine)
    }

    override fun handleEvent(stateEvent: WebSocketEvent, context: HashMap<String, Any>): Boolean {
        // Each branch casts context values put there by MaWebSocketClient or MaWebSocketManager,
        // so those keys and types must match. The method returns true for every event, whether it
        // was handled or not.
        val machine = context["machine"] as WebSocketStateMachine
        when (stateEvent) {
            WebSocketEvent.CLOSE_END -> {
                val code = context["code"] as Int
                val reason = context["reason"] as String
                val remote = context["remote"] as Boolean
                this.handleClose(code, reason, remote, machine)
            }

            WebSocketEvent.ON_ERROR -> {
                val exception = context["exception"] as String
                this.handleConnectFailure(exception, machine)
            }

            WebSocketEvent.CLOSE_FORCE -> {
                this.onClientCreated(context["client"] as MaWebSocketClient, machine.engine)
            }

            else -> {
                Log.e(name,"unknown event: ${stateEvent.name}")
            }
        }
        return true
    }

    /**
     * This method never transitions, so after an error the machine stays in the closing state. An
     * open previous state is told the close failed before the error event is posted.
     */
    fun handleConnectFailure(s: String, machine: WebSocketStateMachine) {
        val previousState = machine.previousState
        if (previousState is WebSocketOpenState) {
            previousState.notifyFailure("client close failed")
        }
        WebSocketState.StateHandlers.handleError(this, s, machine)
    }
}
