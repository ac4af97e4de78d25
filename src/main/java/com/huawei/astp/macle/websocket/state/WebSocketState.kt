/*
 * Defines the contract every WebSocket state follows and the handlers the states share. A state
 * must implement getName and handleEvent, while the other three methods default to StateHandlers.
 * StateHandlers force-closes a client, posts an error event, or completes a close: it notifies an
 * open previous state, returns to CLOSED_STATE, drops the manager's entry and posts a close event.
 * Events reach the page only from tasks posted to the main looper.
 */
package com.huawei.astp.macle.websocket.state

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.huawei.astp.macle.engine.MiniAppEngine
import com.huawei.astp.macle.websocket.MaWebSocketClient
import com.huawei.astp.macle.websocket.MaWebSocketManager
import com.huawei.astp.macle.websocket.WebSocketEvent
import com.huawei.astp.macle.websocket.WebSocketStateMachine
import org.json.JSONObject

interface WebSocketState {

    fun getName(): String
    fun onClientCreated(client: MaWebSocketClient, engine: MiniAppEngine): Any =
        StateHandlers.onClientCreated(this, client, engine)
    fun handleError(exMsg: String, machine: WebSocketStateMachine): Boolean =
        StateHandlers.handleError(this, exMsg, machine)
    fun handleClose(code: Int, reason: String, remote: Boolean, machine: WebSocketStateMachine): Boolean =
        StateHandlers.handleClose(this, code, reason, remote, machine)
    fun handleEvent(stateEvent: WebSocketEvent, context: HashMap<String, Any>): Boolean

    object StateHandlers {
        // 关闭已有客户端，从管理器移除并回到初始状态
        fun onClientCreated(state: WebSocketState, client: MaWebSocketClient, engine: MiniAppEngine): Any {
            return try {
                client.closeBlocking()
                engine.webSocket.clients.remove(MaWebSocketManager.CLIENT_KEY)
                client.stateMachine.transitionTo(WebSocketStateMachine.CLOSED_STATE)
            } catch (e: java.lang.Exception) {
                Log.e(state.getName(),"exception occurred, when close exist client")
            }
        }

        fun handleError(state: WebSocketState, exMsg: String, machine: WebSocketStateMachine): Boolean {
            Log.d(state.getName(),"client on error.")
            val result = JSONObject()
            result.put("errMsg", exMsg)
            val engine = machine.engine
            // This returns Handler.post's result: true when the task was queued, which says
            // nothing about whether the page received it.
            return Handler(Looper.getMainLooper()).post {
                dispatchError(engine, result)
            }
        }

        private fun dispatchError(engine: MiniAppEngine, errResult: JSONObject) {
            engine.loader.dispatchEvent(MaWebSocketClient.SOCKET_ERROR_EVENT, engine.viewLayer.getCurrentWebViewId(), errResult.toString())
        }

        fun handleClose(state: WebSocketState, code: Int, reason: String, remote: Boolean, machine: WebSocketStateMachine): Boolean {
            val previousState = machine.previousState
            if (previousState is WebSocketOpenState) {
                previousState.notifySuccess("client close success")
            }
            machine.transitionTo(WebSocketStateMachine.CLOSED_STATE)
            // The entry is removed before the close event is posted, so getGlobalClient already
            // returns null when the page handles the close.
            machine.engine.webSocket.clients.remove(MaWebSocketManager.CLIENT_KEY)

            // For code 1000, reason "bye" and remote true, this is
            // {"code":1000,"reason":"bye","remote":true}.
            val result = JSONObject().put("code", code).put("reason", reason).put("remote", remote)
            val engine = machine.engine
            return Handler(Looper.getMainLooper()).post {
                dispatchClose(engine, result)
            }
        }

        private fun dispatchClose(engine: MiniAppEngine, closeResult: JSONObject) {
            engine.loader.dispatchEvent(MaWebSocketClient.SOCKET_CLOSE_EVENT, engine.viewLayer.getCurrentWebViewId(), closeResult.toString())
        }
    }
}
