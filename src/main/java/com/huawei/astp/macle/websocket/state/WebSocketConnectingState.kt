/*
 * Handles events while a connection attempt is under way. A successful handshake notifies the init
 * state that started the attempt, moves to CONNECTED_STATE and posts an open event to the current
 * web view. An error notifies that init state of failure, moves back to CLOSED_STATE and posts an
 * error event. A forced close uses the shared StateHandlers logic, and other events are only
 * logged.
 */
package com.huawei.astp.macle.websocket.state

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.huawei.astp.macle.engine.MiniAppEngine
import com.huawei.astp.macle.websocket.MaWebSocketClient
import com.huawei.astp.macle.websocket.WebSocketEvent
import com.huawei.astp.macle.websocket.WebSocketStateMachine
import com.huawei.astp.macle.websocket.lib.handshake.ServerHandshake
import org.json.JSONObject

class WebSocketConnectingState: WebSocketState {
    private val name = "WebSocketConnectingState"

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
        val machine = context["machine"] as WebSocketStateMachine
        when (stateEvent) {
            WebSocketEvent.OPEN -> {
                this.handleOpen(machine, context["data"] as ServerHandshake)
            }

            WebSocketEvent.ON_ERROR -> {
                this.handleConnectFailure(context["exception"] as String, machine)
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

    fun handleOpen(
        machine: WebSocketStateMachine,
        handshakeData: ServerHandshake
    ) {

        // This is read before transitionTo, which would otherwise replace it with this connecting
        // state; only an init state gets the success notice.
        val previousState = machine.previousState
        if (previousState is WebSocketInitState) {
            previousState.notifySuccess("client connect success")
        }
        machine.transitionTo(WebSocketStateMachine.CONNECTED_STATE)
        // A handshake with status 101 and message "Switching Protocols" yields
        // {"header":{"status":101,"message":"Switching Protocols"}}.
        val header = JSONObject()
        header.put("status", handshakeData.httpStatus)
        header.put("message", handshakeData.httpStatusMessage)
        val result = JSONObject().put("header", header)
        // The dispatch runs later as a task on the main looper, after the transition to
        // CONNECTED_STATE has already happened.
        val engine = machine.engine
        Handler(Looper.getMainLooper()).post {
            dispatchOpen(engine, result)
        }
    }

    fun handleConnectFailure(s: String, machine: WebSocketStateMachine,) {
        // This is read before the transition below, for the same reason as in handleOpen.
        val previousState = machine.previousState
        if (previousState is WebSocketInitState) {
            previousState.notifyFailure("client connect failed")
        }
        machine.transitionTo(WebSocketStateMachine.CLOSED_STATE)
        WebSocketState.StateHandlers.handleError(this, s, machine)
    }

    companion object {
        /**
         * Sends SOCKET_OPEN_EVENT, with the JSON as a string, to whichever web view is current
         * when the posted task runs.
         */
        private fun dispatchOpen(engine: MiniAppEngine, openResult: JSONObject) {
            engine.loader.dispatchEvent(MaWebSocketClient.SOCKET_OPEN_EVENT, engine.viewLayer.getCurrentWebViewId(), openResult.toString())
        }
    }
}
