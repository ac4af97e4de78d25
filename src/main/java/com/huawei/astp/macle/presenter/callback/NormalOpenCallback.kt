/*
 * Handles the app info query made on a normal open, storing the outcome in prepareResult. It
 * checks the download URL and app status, refreshes the UI with the info, and then downloads the
 * app package. Query failures set their own prepare result for a few codes. They are reported
 * through reportAppStartResult when the UI operation is not an MaBaseActivity, and through
 * reportStartResult with the activity otherwise.
 */
package com.huawei.astp.macle.presenter.callback

import android.util.Log
import com.huawei.astp.macle.log.performance.PerformanceTracker
import com.huawei.astp.macle.manager.ServiceConfigManager
import com.huawei.astp.macle.model.CallbackCodeEnum
import com.huawei.astp.macle.model.PrepareAppEnum
import com.huawei.astp.macle.model.RsMiniAppInfo
import com.huawei.astp.macle.ui.MaBaseActivity
import com.huawei.astp.macle.ui.OpenUIOperation
import com.huawei.astp.macle.util.CallbackUtil

class NormalOpenCallback(
    val appPackageUrl: String,
    val uiOperation: OpenUIOperation,
    val needClearCache: Boolean
) : BaseCallback() {
    override fun onAppInfoReceived(data: RsMiniAppInfo) {
        // The URL from the server's main package wins, and appPackageUrl is used when mainPackage
        // or its url is null. If both are empty, nothing is downloaded.
        val downloadUrl = data.mainPackage?.url ?: appPackageUrl
        Log.d(tag, "downloadUrl = " + downloadUrl)
        if (downloadUrl.isEmpty()) {
            prepareResult = PrepareAppEnum.DOWNLOAD_URL_EMPTY
            return
        }

        // The UI is refreshed before the status checks, so inactive or deprecated apps still show
        // the new info.
        uiOperation.refreshData(data)
        if (!data.appLogo.isNullOrEmpty()) {
            uiOperation.refreshLogo()
        }
        if (data.status == "INACTIVE") {
            prepareResult = PrepareAppEnum.APP_STATUS_INACTIVE
            return
        }
        if (data.status == "DEPRECATED") {
            prepareResult = PrepareAppEnum.APP_STATUS_DEPRECATE
            return
        }
        // Version config is fetched again only when the caller asked for the cache to be cleared.
        if (needClearCache) {
            ServiceConfigManager.fetchVersionConfig(uiOperation.maApp.appId, uiOperation.maApp.appInstanceId)
        }
        val digest: String? = data.mainPackage?.digest
        val publicKey = data.mainPackage?.publicKey
        val success = uiOperation.maApp.download(
            downloadUrl,
            publicKey,
            digest
        ).isSuccess
        // Only a successful download gives SUCCESS. The startup is recorded afterward either way.
        prepareResult =
            if (success) PrepareAppEnum.SUCCESS else PrepareAppEnum.APP_DOWNLOAD_FAILED
        PerformanceTracker.recordAppStartup(uiOperation.maApp.appId, uiOperation.maApp.appVersion)
    }

    override fun onQueryFailed(code: Int, errorMsg: String) {
        Log.e(tag, "query app info failed." + code)
        // Only these three codes get their own prepare result. Any other code leaves prepareResult
        // at its prior value, which starts as APP_DOWNLOAD_FAILED.
        if (code == CallbackCodeEnum.HOST_APP_UNAVAILABLE.value) {
            prepareResult = PrepareAppEnum.HOST_UNAVAILABLE
        }
        if (code == CallbackCodeEnum.TENANT_DEVICE_CONTROL.value) {
            prepareResult = PrepareAppEnum.DEVICE_CONTROL
        }
        if (code == CallbackCodeEnum.QRCODE_EXPIRED.value) {
            prepareResult = PrepareAppEnum.QRCODE_EXPIRED
        }

        // These codes are reported as they are; any other failure is reported as a query failure.
        if (code == CallbackCodeEnum.HOST_APP_LICENSE_QUERY_FAIL.value ||
            code == CallbackCodeEnum.BUNDLE_ID_THIRD_PARTY_ID_NOT_CORRSPOND.value ||
            code == CallbackCodeEnum.HOST_APP_UNAVAILABLE.value ||
            code == CallbackCodeEnum.TENANT_DEVICE_CONTROL.value ||
            code == CallbackCodeEnum.QRCODE_EXPIRED.value) {
            // Without an activity, the result goes through reportAppStartResult and the method
            // returns. Otherwise reportStartResult is given the activity itself.
            if (uiOperation !is MaBaseActivity) {
                CallbackUtil.reportAppStartResult(
                    uiOperation.maApp.appId,
                    code,
                    errorMsg,
                    false
                )
                return
            }
            CallbackUtil.reportStartResult(
                uiOperation,
                uiOperation.maApp.appId,
                code,
                errorMsg,
                false
            )
        } else {
            // Same split as above, but the caller sees QUERY_MINI_PROGRAM_FAIL in place of the
            // original code.
            if (uiOperation !is MaBaseActivity) {
                CallbackUtil.reportAppStartResult(
                    uiOperation.maApp.appId,
                    CallbackCodeEnum.QUERY_MINI_PROGRAM_FAIL.value,
                    errorMsg,
                    false
                )
                return
            }
            CallbackUtil.reportStartResult(
                uiOperation,
                uiOperation.maApp.appId,
                CallbackCodeEnum.QUERY_MINI_PROGRAM_FAIL.value,
                errorMsg,
                false
            )
        }
    }
}
