/*
 * Base for request callbacks that handle a mini app info query. Failures and parsed successful
 * responses go to two abstract hooks, and subclasses record the outcome in prepareResult.
 */
package com.huawei.astp.macle.presenter.callback

import android.util.Log
import com.google.gson.Gson
import com.huawei.astp.macle.model.MiniAppResponseInfo
import com.huawei.astp.macle.model.PrepareAppEnum
import com.huawei.astp.macle.model.RsMiniAppInfo
import com.huawei.astp.macle.sdk.MacleRequest
import org.json.JSONObject

abstract class BaseCallback: MacleRequest.Callback{
    val tag = this.javaClass.simpleName
    /**
     * Starts as a download failure, so it stays that way unless a subclass sets another outcome.
     */
    var prepareResult = PrepareAppEnum.APP_DOWNLOAD_FAILED

    abstract fun onQueryFailed(code: Int, errorMsg: String)
    abstract fun onAppInfoReceived(data: RsMiniAppInfo)

    override fun onFail(code: Int, errorMsg: String) {
        onQueryFailed(code, errorMsg)
    }

    override fun onSuccess(response: String) {
        // The object under "data" is parsed with Gson, and its own data field carries the app info
        // passed on.
        val dataStr = JSONObject(response).optString("data", "")
        val getMiniAppResponseInfo = Gson().fromJson(dataStr, MiniAppResponseInfo::class.java)!!
        val rsMiniAppInfo = getMiniAppResponseInfo.data
        if (rsMiniAppInfo == null) {
            Log.e(tag, "query mini app info failed. response invalid!")
            prepareResult = PrepareAppEnum.APP_DOWNLOAD_FAILED
            return
        }
        onAppInfoReceived(rsMiniAppInfo)
    }
}
