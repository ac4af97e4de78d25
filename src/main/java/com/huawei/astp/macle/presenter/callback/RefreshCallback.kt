/*
 * Refreshes an already open app with newly queried info. It updates the UI data and records a
 * background update when the package version changed. It then switches to a status view for
 * inactive or deprecated apps, or for the failure codes it knows.
 */
package com.huawei.astp.macle.presenter.callback

import com.huawei.astp.macle.manager.BackgroundUpdateManager
import com.huawei.astp.macle.model.CallbackCodeEnum
import com.huawei.astp.macle.model.RsMiniAppInfo
import com.huawei.astp.macle.ui.OpenUIOperation

open class RefreshCallback(
    val uiOperation: OpenUIOperation
) : BaseCallback() {
    override fun onAppInfoReceived(data: RsMiniAppInfo) {
        // Read before refreshData runs, so the check compares against the instance id held before
        // the refresh.
        val oldInstanceId = uiOperation.maApp.appInstanceId
        uiOperation.refreshData(data, false)
        updateIfChanged(oldInstanceId, data)
        if (data.status == "INACTIVE") {
            uiOperation.changeToInactiveView()
        } else if (data.status == "DEPRECATED") {
            uiOperation.changeToDeprecatedView()
        } else {
            // Active apps keep any pending update. Only inactive or deprecated ones have it
            // removed.
            return
        }
        BackgroundUpdateManager.removePendingUpdate(data.appId)
    }

    open fun updateIfChanged(oldInstanceId: String, data: RsMiniAppInfo) {
        if (data.mainPackage?.mappVersionId != oldInstanceId) {
            BackgroundUpdateManager.addUpdateInfo(data.appId, data)
            // checkUpdate runs only when the engine's loader is ready. Otherwise the stored update
            // info just waits.
            if (uiOperation.maApp.engine?.loader?.isReady() == true) {
                uiOperation.maApp.engine?.checkUpdate()
            }
        } else {
            BackgroundUpdateManager.addPendingUpdate(data.appId)
        }
    }

    override fun onQueryFailed(code: Int, errorMsg: String) {
        if (code == CallbackCodeEnum.HOST_APP_UNAVAILABLE.value) {
            uiOperation.changeToHostUnavailableView()
        }
        if (code == CallbackCodeEnum.TENANT_DEVICE_CONTROL.value) {
            uiOperation.changeToDeviceControlView()
        }
        if (code == CallbackCodeEnum.QRCODE_EXPIRED.value) {
            uiOperation.changeToQrCodeExpiredView()
        }
    }
}
