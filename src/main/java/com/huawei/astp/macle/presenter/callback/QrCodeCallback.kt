/*
 * Refresh callback for QR code opens whose update check does nothing, so no background update is
 * queued.
 */
package com.huawei.astp.macle.presenter.callback

import android.util.Log
import com.huawei.astp.macle.model.RsMiniAppInfo
import com.huawei.astp.macle.ui.OpenUIOperation

class QrCodeCallback(uiOperation: OpenUIOperation)
    : RefreshCallback(uiOperation) {
    override fun updateIfChanged(oldInstanceId: String, data: RsMiniAppInfo) {
        Log.i(tag, "QRCODE no update")
    }
}
