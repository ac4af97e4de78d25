/*
 * Contract for a screen that opens a mini app. It exposes the app being opened and switches among
 * loading, failure and status views, and refreshes itself from new app info.
 */
package com.huawei.astp.macle.ui

import com.huawei.astp.macle.model.RsMiniAppInfo
import com.huawei.astp.macle.store.MacleAppImpl

interface OpenUIOperation {

    fun showLoading()

    fun downloadFail()

    fun downloadFwkFail()

    fun openFail()

    val maApp: MacleAppImpl

    fun refreshLogo()

    fun changeToDeprecatedView()

    fun changeToDeviceControlView()

    fun changeToInactiveView()

    fun changeToOpenView()

    fun changeToQrCodeExpiredView()

    fun changeToHostUnavailableView();

    /**
     * needChangeVersion defaults to true when a caller omits it.
     */
    fun refreshData(data: RsMiniAppInfo, needChangeVersion: Boolean = true)
}
