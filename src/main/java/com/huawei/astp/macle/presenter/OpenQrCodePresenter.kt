/*
 * Opens an app reached by QR code, querying the exact version, sign and QR code type held in the
 * app model rather than the latest version.
 */
package com.huawei.astp.macle.presenter

import android.text.TextUtils
import android.util.Log
import com.huawei.astp.macle.model.PrepareAppEnum
import com.huawei.astp.macle.presenter.callback.BaseCallback
import com.huawei.astp.macle.presenter.callback.NormalOpenCallback
import com.huawei.astp.macle.presenter.callback.QrCodeCallback
import com.huawei.astp.macle.sdk.MacleGui
import com.huawei.astp.macle.sdk.MacleSdk
import com.huawei.astp.macle.store.MacleAppImpl
import com.huawei.astp.macle.ui.OpenUIOperation
import com.huawei.astp.macle.util.MacleApiRequests
import kotlin.concurrent.thread

class OpenQrCodePresenter(
    maApp: MacleAppImpl,
    uiOperation: OpenUIOperation,
    gui: MacleGui
) : BasePresenter(maApp, uiOperation, gui) {

    private val tag = "OpenQrCodePresenter"

    override fun downloadPackage(appName: String, appId: String, instanceId: String, appPackageUrl: String): PrepareAppEnum {
        uiOperation.showLoading()
        Log.d(tag, "mini app [$appName] download begin...")
        MacleSdk.reportEvent(appId, "startDownloadPack", System.currentTimeMillis())
        val callback: BaseCallback = NormalOpenCallback(appPackageUrl, uiOperation, TextUtils.isEmpty(maApp.appInstanceId))
        // prepareResult is read as soon as this request returns, so the callback must have set it
        // by then.
        MacleApiRequests.requestQueryByVersion(appId, maApp.appVersion, maApp.appSign, maApp.appQrCodeType, callback)
        val pae = callback.prepareResult
        MacleSdk.reportEvent(appId, "finishDownloadPack", System.currentTimeMillis())
        return pae
    }

    /**
     * Cached path sends the same version query on a new thread, handled by QrCodeCallback instead
     * of the download callback.
     */
    override fun startPrepare(appId: String) {
        thread {
            MacleApiRequests.requestQueryByVersion(appId, maApp.appVersion, maApp.appSign, maApp.appQrCodeType, QrCodeCallback(uiOperation))
        }
    }
}
