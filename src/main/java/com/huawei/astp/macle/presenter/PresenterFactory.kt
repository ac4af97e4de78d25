/*
 * Maps each open type to the presenter that handles it, giving every presenter the same app, UI
 * operation and GUI objects.
 */
package com.huawei.astp.macle.presenter

import com.huawei.astp.macle.model.OpenTypeEnum
import com.huawei.astp.macle.sdk.MacleGui
import com.huawei.astp.macle.store.MacleAppImpl
import com.huawei.astp.macle.ui.OpenUIOperation

object PresenterFactory{
    fun createPresenter(
        typeEnum: OpenTypeEnum,
        maApp: MacleAppImpl,
        uiOperation: OpenUIOperation,
        gui: MacleGui
    ): BasePresenter {
        // This when has no else branch, so any new open type needs its own branch here before it
        // compiles.
        return when(typeEnum) {
            OpenTypeEnum.NORMAL_OPEN -> FirstOpenPresenter(maApp, uiOperation, gui)
            OpenTypeEnum.TRAIL -> OpenTrailPresenter(maApp, uiOperation, gui)
            OpenTypeEnum.QRCODE -> OpenQrCodePresenter(maApp, uiOperation, gui)
        }
    }
}
