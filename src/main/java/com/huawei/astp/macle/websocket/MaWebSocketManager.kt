/*
 * Routes the page's socket commands to one shared client, stored in clients under CLIENT_KEY. Send
 * and close first check that this client exists and is open, then pass the parameters and callback
 * to the client's state machine. Connect first force-closes any existing client, then starts a new
 * WebSocketStateMachine with an INIT event. Problems found here are reported at once through
 * callback.fail with an errMsg JSON object.
 */
package com.huawei.astp.macle.websocket

import android.util.Log
import com.huawei.astp.macle.engine.MiniAppEngine
import com.huawei.astp.macle.sdk.MacleJsCallback
import org.json.JSONObject

class MaWebSocketManager(var engine: MiniAppEngine) {
    companion object {
        const val TAG = "MaWebSocketManager"
        const val CONNECT_TIMEOUT: Int = 123
        const val CLIENT_KEY: String = "global_client"
    }

    /**
     * Code here reads only the CLIENT_KEY entry, and the state handlers remove that entry when a
     * client closes.
     */
    val clients = HashMap<String, MaWebSocketClient>()

    /* 获取全局的WebSocket */
    fun getGlobalClient(): MaWebSocketClient? {
        return clients[CLIENT_KEY]
    }

    // 调用WebSocket实例，发送消息到服务端
    fun sendMessage(inputParam: String, callback: MacleJsCallback) {
        val client = getGlobalClient()
        if (client == null || !client.isOpen) {
            val result = JSONObject().put("errMsg", "sendSocketMessage failed, client status invalid.")
            callback.fail(result)
            return
        }
        val context = HashMap<String, Any>()
        context["params"] = inputParam
        context["callback"] = callback
        context["client"] = client
        client.stateMachine.handleEvent(WebSocketEvent.SEND_MSG, context)
    }

    // 调用WebSocket实例，关闭连接
    fun closeClient(inputParam: String, callback: MacleJsCallback) {
        val client = getGlobalClient()
        if (client == null || !client.isOpen) {
            val result = JSONObject().put("errMsg", "client not exist")
            callback.fail(result)
            return
        }

        val context = HashMap<String, Any>()
        context["client"] = client
        context["inputParams"] = inputParam
        context["callback"] = callback
        client.stateMachine.handleEvent(WebSocketEvent.CLOSE_MANUAL, context)
    }


    /**
     * @param inputParam 连接地址等信息
     */
    fun connectClient(inputParam: String, callback: MacleJsCallback) {
        // closeExistingClient returns true only when the old client's entry survived the forced
        // close, as happens when closing threw, and then no new connection is attempted.
        if (this.closeExistingClient()) {
            val result = JSONObject().put("errMsg", "exception occurred, when close exist client")
            callback.fail(result)
            return
        }

        // Each connect gets its own machine, which starts in CLOSED_STATE, so CLOSED_STATE handles
        // INIT with the raw params string and the callback.
        val stateMachine = WebSocketStateMachine(this.engine)
        val context = HashMap<String, Any>()
        context["params"] = inputParam
        context["callback"] = callback
        stateMachine.handleEvent(WebSocketEvent.INIT, context)
    }

    fun closeExistingClient(): Boolean {
        val client = getGlobalClient()
        if (client != null) {
            Log.e(TAG, "client has existed. close first.")
            val context = HashMap<String, Any>()
            context["client"] = client
            client.stateMachine.handleEvent(WebSocketEvent.CLOSE_FORCE, context)
        }
        // With no client this is false. With a client it is true whenever the entry is still
        // present after CLOSE_FORCE, for example when closeBlocking threw.
        return clients.containsKey(CLIENT_KEY)
    }

    fun handleSocketCommand(command: String, inputParams: String, callback: MacleJsCallback) {
        Log.d(TAG, "invoke webSocket command: $command")
        when (command) {
            "sendSocketMessage" -> {
                sendMessage(inputParams, callback)
            }

            "connectSocket" -> {
                connectClient(inputParams, callback)
            }

            "closeSocket" -> {
                closeClient(inputParams, callback)
            }

            else -> {
                Log.e(TAG, "$command unSupported")
            }
        }
    }
}
