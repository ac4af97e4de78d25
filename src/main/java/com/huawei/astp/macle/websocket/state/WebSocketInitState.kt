/*
 * Drives the first stage of a WebSocket connection. An INIT event carries a JSON parameter string
 * and a JS callback. The parameters become a handshake draft, with the requested subprotocols and
 * an optional per-message-deflate extension, plus a map of string headers, and from these a
 * MaWebSocketClient is built. The client is stored under "global_client" in the engine's client
 * map, the machine moves to the connecting state, and only then is connect called. The callback is
 * kept so notifySuccess or notifyFailure can answer it once on the main thread. ON_ERROR goes to
 * handleError, and CLOSE_END removes the stored client.
 */
package com.huawei.astp.macle.websocket.state

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.websocket.MaWebSocketClient
import com.huawei.astp.macle.websocket.WebSocketEvent
import com.huawei.astp.macle.websocket.WebSocketStateMachine
import com.huawei.astp.macle.websocket.lib.drafts.Draft
import com.huawei.astp.macle.websocket.lib.drafts.HandshakeDraft
import com.huawei.astp.macle.websocket.lib.exceptions.IExtension
import com.huawei.astp.macle.websocket.lib.exceptions.PerMessageDeflateExtension
import com.huawei.astp.macle.websocket.lib.protocols.ProtocolHeader
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

/**
 * 初始化状态类，继承自WebSocketState，用于处理WebSocket的初始化相关逻辑
 * 具备了链接的能力，并支持解析请求头、子协议等参数以及发起链接的方法
 * 链接结果及关闭结果分别有专用回调出口，对外通信以WebSocketEvent事件作为枢纽，具体逻辑由handleEvent进行分发
 */
class WebSocketInitState : WebSocketState {
    /**
     * Set by INIT and cleared inside each notify post, so after one result has been delivered any
     * later notify call does nothing through the safe call.
     */
    private var callback: MacleJsCallback? = null

    /**
     * A named subclass keeps the full List<String> generic type at runtime, so Gson can use it
     * instead of an erased List.
     */
    private class StringListTypeToken : TypeToken<List<String>>()

    private val name = "WebSocketInitState"

    override fun getName(): String = name


    /**
     * 处理事件的方法，根据不同的事件类型进行相应的处理
     * @param stateEvent 状态事件
     * @param context 上下文信息
     * @return 返回布尔值，表示事件是否处理成功
     */
    override fun handleEvent(
        stateEvent: WebSocketEvent,
        context: HashMap<String, Any>
    ): Boolean {
        // Every event needs the machine under "machine"; if the entry is missing or has another
        // type, the unchecked cast throws before any branch runs.
        val machine = context["machine"] as WebSocketStateMachine
        when (stateEvent) {
            WebSocketEvent.INIT -> {
                val param = context["params"] as String
                // Stored before connect, because connect and startConnection report failures
                // through this field with !!.
                this.callback = context["callback"] as MacleJsCallback
                connect(param, machine)
            }

            WebSocketEvent.ON_ERROR -> {
                val exception = context["exception"] as String
                handleError(exception, machine)
            }

            WebSocketEvent.CLOSE_END -> {
                // Removes the client that startConnection registered under the same key.
                machine.engine.webSocket.clients.remove("global_client")
            }

            else -> {
                Log.e(name, "unknown event: " + stateEvent.name)
            }
        }

        // Returns true for every event, including unknown ones that are only logged.
        return true
    }

    private fun parseHeaders(header: JSONObject?): Map<String, String> {
        val headers = HashMap<String, String>()
        if (header == null) {
            return headers
        }
        val gson = Gson()
        try {
            // Gson parses into an untyped map, so JSON numbers arrive as Double; {"a":"x","b":2}
            // keeps a=x and logs for b. On a JsonSyntaxException the result stays empty.
            val headerMap = gson.fromJson(header.toString(), Map::class.java)
            headerMap?.let {
                for ((key, value) in headerMap) {
                    if (key is String && value is String) {
                        headers[key] = value
                    } else {
                        Log.e(name, "header param type invalid")
                    }
                }
            }
        } catch (e: JsonSyntaxException) {
            Log.e(name, "parse header failed.")
        }
        return headers
    }

    fun notifySuccess(message: String) {
        val callbackHandler = Handler(Looper.getMainLooper())
        // The callback runs later on the UI thread, and the field is cleared inside that same
        // post.
        callbackHandler.post {
            callback?.success(JSONObject().put("errMsg", message))
            callback = null
        }
    }

    private fun parseProtocols(protocols: JSONArray?, perMessageDeflate: Boolean): Draft {
        // Extensions are fixed before the draft is built; protocols are appended afterwards. A
        // null array or a parse failure leaves the draft with no added protocols.
        val inputExtensions: MutableList<IExtension> = ArrayList()
        if (perMessageDeflate) {
            inputExtensions.add(PerMessageDeflateExtension())
        }
        val draft = HandshakeDraft(inputExtensions)
        if (protocols == null) {
            return draft
        }
        val gson = Gson()
        try {
            val protocolsList = gson.fromJson<List<String>>(
                protocols.toString(),
                StringListTypeToken().type
            )
            // Each string becomes one ProtocolHeader, in array order.
            for (protocol in protocolsList) {
                draft.protocols.add(ProtocolHeader(protocol))
            }
        } catch (e: JsonSyntaxException) {
            Log.e(name, "parse protocol failed.")
        }
        return draft
    }

    fun notifyFailure(error: String) {
        val callbackHandler = Handler(Looper.getMainLooper())
        callbackHandler.post {
            callback?.fail(JSONObject().put("errMsg", error))
            callback = null
        }
    }

    private fun connect(params: String, machine: WebSocketStateMachine) {
        val input = JSONObject(params)
        var urlStr = input.optString("url", "")
        // 检查URL是否为空字符串
        if (urlStr.isEmpty()) {
            val errorMsg = "url is invalid, empty"
            Log.e(name, errorMsg)
            // Reported at once on the calling thread, not through the main looper; callback is
            // non-null because INIT sets it first.
            callback!!.fail(JSONObject().put("errMsg", errorMsg))
            return
        }
        val header = input.optJSONObject("header")
        val protocols = input.optJSONArray("protocols")
        val tcpNoDelay = input.optBoolean("tcpNoDelay", false)
        val perMessageDeflate = input.optBoolean("perMessageDeflate",
            false)
        // Without a default, optInt yields 0 when "timeout" is absent or is not a number.
        val timeout = input.optInt("timeout")
        // JSONObject at the top and URI.create here both throw on malformed input outside any try,
        // so those exceptions leave handleEvent.
        val uri = URI.create(urlStr)
        val draft = parseProtocols(protocols, perMessageDeflate)
        val headers = parseHeaders(header)
        val webSocketClient = MaWebSocketClient(uri, draft, headers, timeout, machine)
        webSocketClient.isTcpNoDelay = tcpNoDelay
        startConnection(machine, webSocketClient)
    }

    private fun startConnection(machine: WebSocketStateMachine, client: MaWebSocketClient) {
        try {
            // Registering the client and switching state before connect means events raised once
            // connecting begins are handled by the connecting state, and the client can be found
            // under "global_client".
            machine.engine.webSocket.clients["global_client"] = client
            machine.transitionTo(WebSocketStateMachine.CONNECTING_STATE)
            // The socket factory comes from the current SDK instance's event handler and must be
            // set before connect opens the socket.
            client.setSocketFactory(SdkInstanceHolder.getCurrentInstance().eventHandler.wssTrustSocketFactory)
            client.connect()
        } catch (e: IllegalStateException) {
            val errorMsg = "IllegalStateException occurred when connect"
            callback!!.fail(JSONObject().put("errMsg", errorMsg))
        } catch (e: Exception) {
            val errorMsg = "Exception occurred when connect"
            callback!!.fail(JSONObject().put("errMsg", errorMsg))
        }
    }
}
