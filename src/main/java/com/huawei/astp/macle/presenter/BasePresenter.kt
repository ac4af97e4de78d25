/*
 * Drives opening a mini app. It checks whether the app instance is on disk, then on a background
 * thread either downloads it through the subclass or, when cached, lets the subclass start a
 * refresh. After that it adds the framework and opens the app in the GUI. Subclasses supply
 * downloadPackage and startPrepare, which differ in the request they send. Prepare results that
 * mean the app cannot open become a matching error view and stop the flow.
 */
package com.huawei.astp.macle.presenter

import com.huawei.astp.macle.model.PrepareAppEnum
import com.huawei.astp.macle.sdk.MacleGui
import com.huawei.astp.macle.store.AppDiskStore
import com.huawei.astp.macle.store.MacleAppImpl
import com.huawei.astp.macle.ui.OpenUIOperation
import java.io.FileNotFoundException
import kotlin.concurrent.thread

abstract class BasePresenter(
    protected val maApp: MacleAppImpl,
    protected val uiOperation: OpenUIOperation,
    protected val gui: MacleGui,
) {
    private val presenterName: String = this.javaClass.simpleName

    // Shared logic: handle common PrepareAppEnum results uniformly.
    private fun handlePrepareResult(pae: PrepareAppEnum): Boolean {
        when (pae) {
            PrepareAppEnum.APP_STATUS_INACTIVE -> {
                uiOperation.changeToInactiveView()
                return true
            }
            PrepareAppEnum.APP_STATUS_DEPRECATE -> {
                uiOperation.changeToDeprecatedView()
                return true
            }
            PrepareAppEnum.DEVICE_CONTROL -> {
                uiOperation.changeToDeviceControlView()
                return true
            }
            PrepareAppEnum.HOST_UNAVAILABLE -> {
                uiOperation.changeToHostUnavailableView()
                return true
            }
            PrepareAppEnum.APP_DOWNLOAD_FAILED -> {
                uiOperation.downloadFail()
                return true
            }
            PrepareAppEnum.QRCODE_EXPIRED, PrepareAppEnum.DOWNLOAD_URL_EMPTY -> {
                uiOperation.changeToQrCodeExpiredView()
                return true
            }
            else -> return false
        }
    }

    protected open fun isCached(): Boolean {
        return AppDiskStore.hasInstanceContent(
            maApp.appId,
            maApp.appInstanceId
        )
    }

    /**
     * Download the package.
     * @return the PrepareAppEnum result of the preparation
     */
    protected abstract fun downloadPackage(appName: String, appId: String, instanceId: String, appPackageUrl: String): PrepareAppEnum

    /**
     * Start preparation.
     */
    protected abstract fun startPrepare(appId: String)

    open fun launchInBackground() {
        // The cache check runs on the calling thread before the worker thread starts.
        val cached = isCached()
        thread {
            if (!cached) {
                val pae: PrepareAppEnum = downloadPackage(
                    maApp.appName,
                    maApp.appId,
                    maApp.appInstanceId,
                    maApp.appPackageUrl
                )
                if (handlePrepareResult(pae)) {
                    return@thread
                }
            } else {
                // The shown subclasses send their refresh request on yet another thread, so
                // opening continues here without waiting for it.
                startPrepare(maApp.appId)
            }

            // A failed framework add shows its own failure view and skips opening.
            if (!uiOperation.maApp.addFramework().isSuccess) {
                uiOperation.downloadFwkFail()
                return@thread
            }

            openInGui()
        }
    }

    /**
     * Only FileNotFoundException from starting the app becomes the open-failure view; other
     * exceptions propagate to the caller.
     */
    fun openInGui() {
        try {
            uiOperation.changeToOpenView()
            uiOperation.maApp.startInGui(this.gui)
        } catch (e: FileNotFoundException) {
            uiOperation.openFail()
        }
    }
}
