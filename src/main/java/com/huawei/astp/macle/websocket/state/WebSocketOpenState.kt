/*
 * Serves a WebSocket whose handshake has finished. JS close and send requests arrive with their
 * parameters, callback and client in the context map. Incoming messages are posted to the main
 * thread and dispatched to the current web view as ON_SOCKET_MESSAGE. A manual close validates the
 * code and reason, moves the machine to the closing state, then asks the client to close. Its
 * callback is kept in a field so notifySuccess or notifyFailure can answer later, while send
 * requests are answered directly. Errors and close completion are passed on to handleError and
 * handleClose.
 */
package com.huawei.astp.macle.websocket.state

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.huawei.astp.macle.engine.MiniAppEngine
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.websocket.MaWebSocketClient
import com.huawei.astp.macle.websocket.WebSocketEvent
import com.huawei.astp.macle.websocket.WebSocketStateMachine
import java.nio.charset.StandardCharsets
import org.json.JSONException
import org.json.JSONObject

/**
 * WebSocket握手完成，链接成功拿到对象后的交互状态
 * 在本状态下，可以对已获取的链接对象进行操作，如关闭和发送消息
 * 此时WebSocket可能会收到由对端发来的消息，需要上报到js层
 */
class WebSocketOpenState : WebSocketState {
    /**
     * Holds only the manual-close callback; both notify methods dereference it with !!, so they
     * need a pending close request.
     */
    private var callback: MacleJsCallback? = null

    private val name = "WebSocketOpenState"

    override fun getName(): String = name

    override fun handleEvent(
        stateEvent: WebSocketEvent,
        context: HashMap<String, Any>
    ): Boolean {
        val machine = context["machine"] as WebSocketStateMachine
        when (stateEvent) {
            WebSocketEvent.CLOSE_MANUAL -> {
                val closeParams = context["inputParams"] as String
                // Saved in the field so the later close result can reach it through the notify
                // methods; validation failures inside closeSocket answer through the parameter
                // directly.
                callback = context["callback"] as MacleJsCallback
                val client = context["client"] as MaWebSocketClient
                closeSocket(closeParams, callback!!, client)
            }

            WebSocketEvent.SEND_MSG -> {
                val messageParams = context["params"] as String
                // This local shadows the field, so a send request never replaces a pending close
                // callback.
                val callback = context["callback"] as MacleJsCallback
                val client = context["client"] as MaWebSocketClient
                sendMessage(messageParams, callback, client)
            }

            WebSocketEvent.ON_MSG -> {
                val message = context["message"] as String
                onMessage(message, machine)
            }

            WebSocketEvent.ON_ERROR -> {
                val exception = context["exception"] as String
                handleError(exception, machine)
            }

            WebSocketEvent.CLOSE_END -> {
                // Close details come from the client's close notification; remote tells whether
                // the peer started the close.
                val code = context["code"] as Int
                val reason = context["reason"] as String
                val remote = context["remote"] as Boolean
                handleClose(code, reason, remote, machine)
            }

            WebSocketEvent.CLOSE_FORCE -> {
                val wS = context["client"] as MaWebSocketClient
                onClientCreated(wS, machine.engine)
            }

            else -> {
                Log.e(name, "unknown event: " + stateEvent.name)
            }
        }

        // Returns true for every event, including unknown ones that are only logged.
        return true
    }

    /**
     * 回调通道，此处回调到closeSocket接口
     */
    fun notifyFailure(message: String) {
        val callbackHandler: Handler = Handler(Looper.getMainLooper())
        callbackHandler.post(Runnable {
            callback!!.fail(JSONObject().put("errMsg", message))
            callback = null
        })
    }

    fun notifySuccess(message: String) {
        val callbackHandler: Handler = Handler(Looper.getMainLooper())
        callbackHandler.post(Runnable {
            callback!!.success(JSONObject().put("errMsg", message))
            callback = null
        })
    }

    /**
     * Counts UTF-8 bytes, not characters: 41 three-byte characters (123 bytes) pass, 42 (126)
     * fail. The limit fits the 125-byte control-frame payload together with the 2-byte close code.
     */
    fun isReasonValid(reason: String): Boolean {
        val reasonBytes = reason.toByteArray(StandardCharsets.UTF_8)
        return reasonBytes.size <= 123
    }

    /**
     * Accepts 1000 or any code from 3000 to 4999; 1001 and 2999 fail, 3000 and 4999 pass.
     */
    fun isValidCloseCode(closeCode: Int): Boolean {
        if (closeCode == 1000) {
            return true
        }
        return closeCode in 3000..4999
    }

    private fun closeSocket(
        closeParams: String, callback: MacleJsCallback,
        client: MaWebSocketClient
    ) {
        try {
            val input = JSONObject(closeParams)
            // An absent code defaults to 1000, a normal closure.
            val code = input.optInt("code", 1000)
            if (!isValidCloseCode(code)) {
                val errorMsg = ("closeSocket:fail Failed to execute 'close' on 'WebSocket': "
                        + "The code must be either 1000, or between 3000 and 4999. "
                        + code + " is neither.")
                callback.fail(JSONObject().put("errMsg", errorMsg))
                return
            }
            // An absent reason gives an empty string, which is 0 bytes and passes the check.
            val reason = input.optString("reason")
            if (!isReasonValid(reason)) {
                callback.fail(
                    JSONObject().put(
                        "errMsg",
                        "closeSocket failed, reason length too long"
                    )
                )
                return
            }
            // The state changes before close, so the close completion event is handled by the
            // closing state rather than this one.
            client.stateMachine.transitionTo(WebSocketStateMachine.CLOSING_STATE)
            client.close(code, reason)
        } catch (e: JSONException) {
            Log.e(name, "closeSocket failed, param invalid")
            // Malformed close parameters end here, and the state stays open because the transition
            // was not reached.
            callback.fail(JSONObject().put("errMsg", "closeSocket failed, param invalid"))
        } catch (e: Exception) {
            Log.e(name, "closeSocket failed, exception occurred")
            callback.fail(
                JSONObject().put(
                    "errMsg",
                    "closeSocket failed, exception occurred"
                )
            )
        }
    }

    private fun sendMessage(
        messageParams: String,
        callback: MacleJsCallback,
        client: MaWebSocketClient
    ) {
        try {
            val input = JSONObject(messageParams)
            val data = input.optString("data")
            // optString returns an empty string for a missing key, so an absent "data" is also
            // rejected here.
            if (TextUtils.isEmpty(data)) {
                callback.fail(
                    JSONObject().put(
                        "errMsg",
                        "sendSocketMessage failed, data is empty."
                    )
                )
                return
            }
            client.send(data)
            // Success is reported on the calling thread as soon as send returns, without going
            // through the main looper.
            callback.success(JSONObject().put("errMsg", "send message success"))
        } catch (e: JSONException) {
            Log.e(name, "send message failed, param invalid")
            callback.fail(JSONObject().put("errMsg", "onMessage failed, param invalid"))
        } catch (e: Exception) {
            Log.e(name, "send message failed, exception occurred")
            callback.fail(
                JSONObject().put(
                    "errMsg",
                    "send message failed, exception occurred"
                )
            )
        }
    }

    private fun onMessage(message: String, machine: WebSocketStateMachine) {
        Log.d(name, "client on receive message.")
        // The raw text is wrapped as {"data": message} before it is handed to the JS layer.
        val data = JSONObject().put("data", message)
        val engine = machine.engine
        val callbackHandler: Handler = Handler(Looper.getMainLooper())
        // The engine is read before posting, and the dispatch itself runs on the main thread.
        callbackHandler.post(Runnable { dispatchMessage(engine, data) })
    }

    private fun dispatchMessage(engine: MiniAppEngine, data: JSONObject) {
        // The event goes only to the web view that is current at dispatch time.
        engine.loader.dispatchEvent(
            "ON_SOCKET_MESSAGE",
            engine.viewLayer.getCurrentWebViewId(), data.toString()
        )
    }
}
