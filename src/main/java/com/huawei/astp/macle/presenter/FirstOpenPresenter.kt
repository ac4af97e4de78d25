/*
 * Opens an app by requesting its latest version, reporting download start and finish as events
 * with timestamps.
 */
package com.huawei.astp.macle.presenter

import android.text.TextUtils
import android.util.Log
import com.huawei.astp.macle.model.PrepareAppEnum
import com.huawei.astp.macle.presenter.callback.BaseCallback
import com.huawei.astp.macle.presenter.callback.NormalOpenCallback
import com.huawei.astp.macle.presenter.callback.RefreshCallback
import com.huawei.astp.macle.sdk.MacleGui
import com.huawei.astp.macle.sdk.MacleSdk
import com.huawei.astp.macle.store.MacleAppImpl
import com.huawei.astp.macle.ui.OpenUIOperation
import com.huawei.astp.macle.util.MacleApiRequests
import kotlin.concurrent.thread

class FirstOpenPresenter(
    maApp: MacleAppImpl,
    uiOperation: OpenUIOperation,
    gui: MacleGui
) : BasePresenter(maApp, uiOperation, gui) {
    private val tag = "FirstOpenPresenter"

    override fun downloadPackage(appName: String, appId: String, instanceId: String, appPackageUrl: String): PrepareAppEnum {
        uiOperation.showLoading()
        Log.d(tag, "mini app [$appName] download begin...")
        MacleSdk.reportEvent(appId, "startDownloadPack", System.currentTimeMillis())
        // The last argument is true when the app has no instance id. prepareResult is read right
        // after requestLatestVersion returns, so the result must be set by then.
        val callback: BaseCallback = NormalOpenCallback(appPackageUrl, uiOperation, TextUtils.isEmpty(maApp.appInstanceId))
        MacleApiRequests.requestLatestVersion(appId, callback)
        val pae = callback.prepareResult
        MacleSdk.reportEvent(appId, "finishDownloadPack", System.currentTimeMillis())
        return pae
    }

    /**
     * Cached path: a new thread refreshes through RefreshCallback, and opening does not wait for
     * it.
     */
    override fun startPrepare(appId: String) {
        thread {
            MacleApiRequests.requestLatestVersion(appId, RefreshCallback(uiOperation))
        }
    }
}
