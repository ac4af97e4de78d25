/*
 * Routes traffic between the mini-app logic layer and native code. dispatchCommand sends each
 * command to a handler on MiniAppEngine, chosen by which fixed name set holds it, and sends any
 * other name to the general API. dispatchLogicEvent handles named events from the logic layer,
 * such as log reports, map and video changes, and the readiness signal. The readiness flag starts
 * false and is set by onLogicReady, which the "SERVICE_READY" event triggers, and isReady reports
 * it. sendToView logs page events and forwards them to the view layer.
 */
package com.huawei.astp.macle.engine

import android.util.Log
import com.huawei.astp.macle.log.LogReporter
import com.huawei.astp.macle.log.LogType
import com.huawei.astp.macle.log.performance.PerformanceTracker
import com.huawei.astp.macle.sdk.MacleGui
import com.huawei.astp.macle.sdk.MacleJsCallback
import org.json.JSONException

open class LogicNativeHandler : EngineEventDispatcher {

    companion object {
        const val TAG = "LogicNativeBase"

        /**
         * Each set names the commands that dispatchCommand routes to one handler. No name appears
         * in two sets, so the order of the checks there does not change where a command goes.
         */
        @JvmField
        val navigationCommands = setOf(
            "showLoading", "hideLoading",
            "switchTab", "navigateTo", "redirectTo", "reLaunch", "navigateBack",
            "showNavigationBarLoading", "hideNavigationBarLoading",
            "startPullDownRefresh", "stopPullDownRefresh"
        )

        @JvmField
        val fileCommands = setOf(
            "saveFile", "getFileInfo", "getSavedFileInfo", "getSavedFileList", "removeSavedFile",
            "openDocument", "readFile", "copyFile", "writeFile", "moveFile",
            "mkdir", "readdir", "unlink", "exists"
        )

        @JvmField
        val storageCommands = setOf(
            "setStorage", "removeStorage", "getStorageInfo", "getStorage", "clearStorage"
        )

        @JvmField
        val socketCommands = setOf(
            "connectSocket", "sendSocketMessage", "closeSocket"
        )

        @JvmField
        val cameraCommands = setOf(
            "CAMERA_TAKEPHOTO", "CAMERA_SETZOOM",
            "CAMERA_STARTRECORD", "CAMERA_STOPRECORD"
        )

        /**
         * "MAP_ACTION_CHANGED" also arrives as an event in dispatchLogicEvent. As a command it
         * reaches handleMapCommand with the caller's callback, while as an event it gets null.
         */
        @JvmField
        val mapCommands = setOf(
            "MAP_ACTION_CHANGED", "addMarkers", "removeMarkers", "moveToLocation"
        )

        /**
         * Holds the four actions plus their on and off registrations, twelve names in all, and
         * every one goes to viewLayer.sendCommand.
         */
        @JvmField
        val recordCommands = setOf(
            "startRecord", "pauseRecord", "resumeRecord", "stopRecord",
            "onStartRecord", "onPauseRecord", "onResumeRecord", "onStopRecord",
            "offStartRecord", "offPauseRecord", "offResumeRecord", "offStopRecord"
        )

        @JvmField
        val voiceCommands = setOf(
            "playVoice", "stopVoice"
        )
    }

    // Routes a JS API command to the component that handles its group; anything else goes to the API layer.
    @Throws(JSONException::class)
    fun dispatchCommand(command: String, inputParams: String, callback: MacleJsCallback, miniAppEngine: MiniAppEngine, macleGui: MacleGui) {
        // Only the file handler and the fallback api.dispatch receive macleGui. A name found in no
        // set, whatever its spelling, ends in the else branch rather than failing here.
        when {
            command in navigationCommands ->
                miniAppEngine.viewLayer.executeCommand(command, inputParams, callback)
            command in fileCommands ->
                miniAppEngine.appManager.handleFileCommand(macleGui, command, inputParams, callback)
            command in storageCommands ->
                miniAppEngine.runtimeManager.handleStorageCommand(command, inputParams, callback)
            command in cameraCommands ->
                miniAppEngine.viewLayer.handleCameraCommand(command, inputParams, callback)
            command in socketCommands ->
                miniAppEngine.webSocket.handleSocketCommand(command, inputParams, callback)
            command in mapCommands ->
                miniAppEngine.viewLayer.handleMapCommand(command, inputParams, callback)
            command in recordCommands ->
                miniAppEngine.viewLayer.sendCommand(command, inputParams, callback)
            command in voiceCommands ->
                miniAppEngine.viewLayer.handleEngineCommand(command, inputParams, callback)
            else ->
                miniAppEngine.api.dispatch(macleGui, command, inputParams, callback)
        }
    }

    /**
     * These EngineEventDispatcher hooks do nothing here, and because the class is open, subclasses
     * may override them.
     */
    override fun onViewDataChanged(event: String, viewIds: String, params: String) {}

    override fun isReady(): Boolean = logicReady

    override fun onEvent(event: String, params: String) {}

    override fun dispatchEvent(event: String, viewId: String, params: String) {}

    override fun emitEvent(event: String, viewId: String, params: String) {}

    override fun onCommandResult(command: String, inputParams: String, callbackId: Int) {}

    override fun dispatchEvent(event: String, params: String) {}

    /**
     * Within this class only onLogicReady writes it, but as a public var it can also be set from
     * outside.
     */
    var logicReady: Boolean = false

    override fun start() {}

    override fun onServiceStart() {}

    override fun onServiceStop() {}

    /**
     * The flag is set before onServiceStart runs, so an overriding onServiceStart already sees
     * isReady() return true.
     */
    fun onLogicReady() {
        BridgeLogger.log(BridgeLogger.BridgeDirection.LOGIC_TO_NATIVE, "", "==LOGIC LAYER READY==")
        logicReady = true
        onServiceStart()
    }

    /**
     * Unknown events are only logged as errors and nothing is thrown. Map and video events pass a
     * null callback, so no result goes back through a JS callback.
     */
    fun dispatchLogicEvent(event: String, params: String, miniAppEngine: MiniAppEngine) {
        when (event) {
            "MACLE_PERFORMANCE_LOG" -> LogReporter.processLog(LogType.PERFORMANCE_LOG, params, miniAppEngine.appStore)
            "MACLE_ERROR_LOG" -> {
                // Error logs take two paths: the generic report, then the performance tracker,
                // which gets the same params and the app store.
                LogReporter.processLog(LogType.ERROR_LOG, params, miniAppEngine.appStore)
                PerformanceTracker.reportJsErrorWithPath(miniAppEngine.appStore, params)
            }
            "MACLE_CUSTOM_LOG" -> LogReporter.processLog(LogType.CUSTOM_LOG, params, miniAppEngine.appStore)
            "MAP_ACTION_CHANGED" -> miniAppEngine.viewLayer.handleMapCommand(event, params, null)
            "VIDEO_ACTION_CHANGED" -> miniAppEngine.viewLayer.handleVideoCommand(event, params, null)
            "SERVICE_READY" -> onLogicReady()
            "SPECIAL_PAGE_DATA_CHANGE" -> miniAppEngine.viewLayer.sendPageCommand(event, params)
            else -> Log.e(TAG, "Event '$event' has not been implemented in LogicNative")
        }
    }

    fun sendToView(event: String, viewIds: String, params: String, miniAppEngine: MiniAppEngine) {
        // The bridge log records the target viewIds and params before the view layer receives them
        // unchanged as strings.
        BridgeLogger.log(BridgeLogger.BridgeDirection.LOGIC_TO_VIEW, event, "viewIds=$viewIds params=$params")
        miniAppEngine.viewLayer.dispatchPageEvent(event, viewIds, params)
    }

    override fun runScript(code: String, callback: MacleJsCallback) {}
}
