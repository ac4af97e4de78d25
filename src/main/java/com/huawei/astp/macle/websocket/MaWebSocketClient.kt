/*
 * Turns the socket library's four callbacks into state-machine events. Each callback copies its
 * arguments into a new HashMap under fixed keys and passes it, with the matching WebSocketEvent,
 * to the stateMachine given at construction. The current state reads those keys back with casts,
 * so key names and value types here must match the state classes. Null strings become empty
 * strings, so states can cast them to non-null String.
 */
package com.huawei.astp.macle.websocket

import android.util.Log
import com.huawei.astp.macle.websocket.lib.client.WebSocketClient
import com.huawei.astp.macle.websocket.lib.drafts.Draft
import com.huawei.astp.macle.websocket.lib.handshake.ServerHandshake
import java.net.URI

class MaWebSocketClient(
    serverUri: URI,
    protocolDraft: Draft,
    httpHeaders: Map<String, String>,
    connectTimeout: Int,
    var stateMachine: WebSocketStateMachine
) :
    WebSocketClient(serverUri, protocolDraft, httpHeaders, connectTimeout) {

    companion object {
        const val TAG = "MaWebSocketClient"

        //webView已经开启WebSocket，监听的是onOpen事件
        const val SOCKET_OPEN_EVENT: String = "ON_SOCKET_OPEN"

        //webView已经关闭WebSocket，监听的是onClose事件
        const val SOCKET_CLOSE_EVENT: String = "ON_SOCKET_CLOSE"

        //WebSocket接受到的服务器发的消息，监听的是onMessage事件
        const val SOCKET_MESSAGE_EVENT: String = "ON_SOCKET_MESSAGE"

        //WebSocket发生错误，监听的是onError事件
        const val SOCKET_ERROR_EVENT: String = "ON_SOCKET_ERROR"
    }

    override fun onClose(code: Int, reason: String?, remote: Boolean) {
        Log.i(TAG, "client on close.")
        val context = HashMap<String, Any>()
        context["code"] = code
        context["reason"] = reason.orEmpty()
        context["remote"] = remote
        this.stateMachine.handleEvent(WebSocketEvent.CLOSE_END, context)
    }

    override fun onError(ex: Exception?) {
        Log.e(TAG, "client on error.")
        val context = HashMap<String, Any>()
        context["exception"] = ex?.message.orEmpty()
        this.stateMachine.handleEvent(WebSocketEvent.ON_ERROR, context)
    }

    override fun onOpen(handshakeData: ServerHandshake?) {
        Log.i(TAG, "client on open.")
        val context = HashMap<String, Any>()
        handshakeData?.let {
            // The "data" key is set only when the handshake is non-null, so a null handshake sends
            // OPEN with no "data" entry.
            context["data"] = it
        }
        this.stateMachine.handleEvent(WebSocketEvent.OPEN, context)
    }

    override fun onMessage(message: String?) {
        Log.i(TAG, "client on receive message.")
        val context = HashMap<String, Any>()
        context["message"] = message.orEmpty()
        this.stateMachine.handleEvent(WebSocketEvent.ON_MSG, context)
    }
}
