/*
 * Holds the SDK's runtime state for one host app: settings, event handler, registered native APIs,
 * permission scopes, report handlers and keyed callbacks. SdkInstanceHolder calls init right after
 * construction; it prepares disk storage, binds the work service, hands this environment to the
 * event handler, starts a background config fetch and schedules log reports. ConfigFetchCallback
 * replaces miniAppConfigInfo and enterpriseInfo when the fetch succeeds, so the defaults apply
 * until then and stay after a failure. Callbacks are stored by key with registerCallback and run
 * through dispatchCallback or its two aliases.
 */
package com.huawei.astp.macle.sdkimpl

import android.content.Context
import android.util.Log
import com.huawei.astp.macle.log.LogReporter
import com.huawei.astp.macle.model.CallbackInfo
import com.huawei.astp.macle.model.ConfigInfo
import com.huawei.astp.macle.model.EnterpriseInfo
import com.huawei.astp.macle.model.MiniAppConfigInfo
import com.huawei.astp.macle.sdk.MacleAutoLoginScopes
import com.huawei.astp.macle.sdk.MacleCallback
import com.huawei.astp.macle.sdk.MacleEnv
import com.huawei.astp.macle.sdk.MacleEventHandler
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MaclePermissionScope
import com.huawei.astp.macle.sdk.MacleSettings
import com.huawei.astp.macle.sdk.v2.IReportHandler
import com.huawei.astp.macle.sdk.v2.ReportType
import com.huawei.astp.macle.store.AppDiskStore
import com.huawei.astp.macle.util.MacleApiRequests
import com.huawei.astp.macle.util.NativeApiRegistry

class SdkEnvironment(val appContext: Context, macleEventHandler: MacleEventHandler, macleSettings: MacleSettings) : MacleEnv {
    private val settings: MacleSettings
    private val eventHandler: MacleEventHandler
    private val apiRegistry = NativeApiRegistry()
    val nativeApis = apiRegistry.apis
    val permissionScopes = ArrayList<MaclePermissionScope>()
    val reportHandlers = HashMap<ReportType, IReportHandler>()
    val callbacks = HashMap<String, MacleCallback<CallbackInfo>>()
    private val tag = SdkEnvironment::class.simpleName
    /**
     * Both are replaced by the config fetch on success; until then these defaults are used.
     */
    var miniAppConfigInfo = MiniAppConfigInfo(true, 5)
    var enterpriseInfo = EnterpriseInfo("", "", "")

    init {
        this.eventHandler = macleEventHandler
        this.settings = macleSettings
    }

    override fun addExternalApi(api: MacleNativeApi) {
        apiRegistry.addApi(api)
    }

    override fun addExternalScope(scope: MaclePermissionScope) {
        permissionScopes.add(scope)
    }

    override fun getEventHandler(): MacleEventHandler {
        return eventHandler
    }

    override fun settings(): MacleSettings {
        return settings
    }

    fun stopLogging() {
        ServiceHelper.unbindWorkService(appContext)
    }

    fun dispatchCallback(key: String, content: CallbackInfo, success: Boolean) {
        val callback = callbacks[key]
        // An unknown key is only logged, so the caller gets no sign that nothing ran.
        if (callback == null) {
            Log.e(tag, "callback not found. key=$key")
            return
        }

        if (success) {
            callback.onSuccess(content)
        } else {
            callback.onFail(content)
        }
    }

    fun invokeCallback(key: String, content: CallbackInfo, success: Boolean) = dispatchCallback(key, content, success)

    fun callBackResult(key: String, content: CallbackInfo, success: Boolean) = dispatchCallback(key, content, success)

    val context: Context
        @JvmName("context") get() = appContext

    fun getContext(): Context = appContext

    fun getHostContext(): Context = appContext

    fun registerCallback(key: String, callback: MacleCallback<CallbackInfo>) {
        // A second registration under the same key replaces the first.
        this.callbacks[key] = callback
    }

    fun init() {
        // Everything here runs on the caller's thread except the config request, which runs on a
        // thread started by fetchConfigAsync.
        AppDiskStore.init(appContext)
        ServiceHelper.bindWorkService(appContext)
        eventHandler.onInit(this)
        fetchConfigAsync()
        LogReporter.init(appContext).scheduleReport()
    }

    fun fetchConfigAsync() {
        // Each call starts a new thread; results come back through ConfigFetchCallback.
        val fetchRequest = Thread { MacleApiRequests.requestConfigInfo(ConfigFetchCallback(this)) }
        fetchRequest.start()
    }

    val isSignatureEnabled: Boolean
        get() = miniAppConfigInfo.signature

    fun isSignCheckEnabled(): Boolean = isSignatureEnabled

    class ConfigFetchCallback(private val env: SdkEnvironment) : MacleCallback<ConfigInfo> {
        override fun onSuccess(data: ConfigInfo?) {
            // Null data ends the callback with nothing changed.
            val configInfo: ConfigInfo = data ?: return
            if (configInfo.miniAppConfigInfo != null) {
                env.miniAppConfigInfo = configInfo.miniAppConfigInfo!!
                // The report period is passed on as its string form.
                LogReporter.setReportCycle(configInfo.miniAppConfigInfo!!.reportPeriod.toString())
            }
            if (configInfo.enterpriseInfo != null) {
                env.enterpriseInfo = configInfo.enterpriseInfo!!
            }

            // Also runs when enterpriseInfo was not replaced, so the default info gets the
            // auto-login scopes too.
            if (env.enterpriseInfo.authorization == null) {
                env.enterpriseInfo.authorization = MacleAutoLoginScopes.scopes
            }
        }

        override fun onFail(info: ConfigInfo?) {
            // Leaves whatever config values were already in place.
            Log.e(env.tag, "getGlobalConfig request failed. use default setting.")
        }
    }
}
