package com.huawei.astp.macle.log

import android.content.Context
import android.os.Build
import com.huawei.astp.macle.manager.AppVisitRegistry
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.store.MacleAppImpl
import com.huawei.astp.macle.util.NetworkUtils
import org.json.JSONObject

/**
 * Builds operation events for mini apps and queues them for buffered reporting. Each event merges
 * SDK session values from the event handler, app identity, device and network details and the
 * current visit ID into one JSON object. It is then wrapped by LogTaskFactory.createReportTask
 * under the "MiniAppOperation" type and queued on the log executor, so nothing is sent from the
 * calling thread.
 */
object OperationLogger {
    /**
     * Adds thirdPartyId only when a request head exists; a head without "third-party-id" yields an
     * empty string.
     */
    fun addThirdPartyId(jsonObject: JSONObject) {
        if (SdkInstanceHolder.instance.eventHandler.requestHead != null) {
            jsonObject.put("thirdPartyId", SdkInstanceHolder.instance.eventHandler.requestHead.optString("third-party-id", ""))
        }
    }

    /**
     * Optional app fields (version, name, status) are left out when null or empty instead of being
     * written as blank values.
     */
    private fun buildEventObject(macleApplication: MacleAppImpl, context: Context, event: String): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("uidHash", SdkInstanceHolder.instance.eventHandler.uidHash)
        jsonObject.put("miniAppId", macleApplication.appId)
        if (!macleApplication.appVersion.isNullOrEmpty()) {
            jsonObject.put("miniAppVersion", macleApplication.appVersion)
        }
        if (!macleApplication.appName.isNullOrEmpty()) {
            jsonObject.put("miniAppName", macleApplication.appName)
        }
        jsonObject.put("env", SdkInstanceHolder.instance.eventHandler.miniAppsServerUrl)
        jsonObject.put("deviceType", Build.BRAND)
        jsonObject.put("deviceModel", Build.MODEL)
        jsonObject.put("deviceVersion", Build.VERSION.RELEASE)
        jsonObject.put("networkType", NetworkUtils.getNetworkType(context))
        addThirdPartyId(jsonObject)
        jsonObject.put("bundleId", context.packageName)
        // The visit ID is looked up per app ID, so events from the same visit share it.
        jsonObject.put("visitId", AppVisitRegistry.getVisitId(macleApplication.appId))
        jsonObject.put("eventName", event)
        // Epoch milliseconds stored as a string, for example "1700000000000".
        jsonObject.put("eventTime", System.currentTimeMillis().toString())
        if(!macleApplication.appInfo.status.isNullOrEmpty()){
            jsonObject.put("appStatus", macleApplication.appInfo.status)
        }
        return jsonObject
    }

    fun reportOperation(context: Context, eventName: String, maApp: MacleAppImpl) {
        val jsonObject = buildEventObject(maApp, context, eventName)
        LogManager.getLogExecutor().addTask(LogTaskFactory.createReportTask("MiniAppOperation", jsonObject))
    }

    /**
     * Same event as reportOperation plus the enterPage field, which buildEventObject never sets,
     * so nothing else is overwritten.
     */
    fun reportOperationWithEnterPage(context: Context, eventName: String, maApp: MacleAppImpl, enterPage: String) {
        val jsonObject = buildEventObject(maApp, context, eventName)
        jsonObject.put("enterPage", enterPage)
        LogManager.getLogExecutor().addTask(LogTaskFactory.createReportTask("MiniAppOperation", jsonObject))
    }
}
