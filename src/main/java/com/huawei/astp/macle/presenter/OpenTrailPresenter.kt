/*
 * Opens a trial build of an app, querying it by version and sign through requestTrialApp.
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

class OpenTrailPresenter(
    maApp: MacleAppImpl,
    uiOperation: OpenUIOperation,
    gui: MacleGui,
) : BasePresenter(maApp, uiOperation, gui) {

    private val tag = "OpenTrailPresenter"

    override fun downloadPackage(appName: String, appId: String, instanceId: String, appPackageUrl: String): PrepareAppEnum {
        uiOperation.showLoading()
        Log.d(tag, "mini app [$appName] download begin...")
        MacleSdk.reportEvent(appId, "startDownloadPack", System.currentTimeMillis())
        // Unlike the other presenters, the third argument here is always true, whatever the
        // instance id.
        val callback: BaseCallback = NormalOpenCallback(appPackageUrl, uiOperation, true)
        MacleApiRequests.requestTrialApp(appId, maApp.appVersion, maApp.appSign, callback)
        val pae = callback.prepareResult
        MacleSdk.reportEvent(appId, "finishDownloadPack", System.currentTimeMillis())
        return pae
    }

    /**
     * Cached path: a new thread refreshes the trial query through RefreshCallback, and opening
     * does not wait for it.
     */
    override fun startPrepare(appId: String) {
        thread {
            MacleApiRequests.requestTrialApp(appId, maApp.appVersion, maApp.appSign, RefreshCallback(uiOperation))
        }
    }

    /**
     * An empty instance id counts as not cached, so a download is always attempted; otherwise the
     * base disk check decides.
     */
    override fun isCached(): Boolean {
        return if (TextUtils.isEmpty(maApp.appInstanceId)) {
            false
        } else {
            super.isCached()
        }
    }
}
