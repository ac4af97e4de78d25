package com.huawei.astp.macle.engine

import com.huawei.astp.macle.sdk.MacleJsCallback

/**
 * The logic layer as the engine sees it: started by MiniAppEngine, it reports ready, runs scripts
 * and receives the events of the native side and of the views.
 */
interface EngineEventDispatcher {
    fun start()

    fun isReady(): Boolean

    fun runScript(code: String, callback: MacleJsCallback)

    /** A global event for the logic layer. */
    fun dispatchEvent(event: String, params: String)

    /** An event of one view for the logic layer. */
    fun dispatchEvent(event: String, viewId: String, params: String)

    /** A native notification for the logic layer about one view. */
    fun emitEvent(event: String, viewId: String, params: String)

    fun onServiceStart()

    fun onServiceStop()

    // Bridge hooks: what the logic layer sends to native.
    fun onViewDataChanged(event: String, viewIds: String, params: String)

    fun onEvent(event: String, params: String)

    fun onCommandResult(command: String, inputParams: String, callbackId: Int)
}
