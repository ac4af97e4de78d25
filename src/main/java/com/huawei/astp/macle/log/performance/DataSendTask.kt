/*
 * A Runnable that sends one prepared payload through MacleApiRequests.reportMonitor and passes the
 * result to the optional callback. On failure it gives the payload's uploadInfos array back to the
 * dispatcher as a CacheLogTask under the same reportType, so those entries can be sent again on a
 * later upload.
 */
package com.huawei.astp.macle.log.performance

import android.util.Log
import com.huawei.astp.macle.log.CacheLogTask
import com.huawei.astp.macle.log.LogDispatcher
import com.huawei.astp.macle.log.callback.LogUploadCallback
import com.huawei.astp.macle.sdk.MacleRequest
import com.huawei.astp.macle.util.MacleApiRequests
import org.json.JSONArray
import org.json.JSONObject

class DataSendTask(private val reportType: String, private val data: JSONObject, private val callback: LogUploadCallback? = null) : Runnable {

    override fun run() {
        MacleApiRequests.reportMonitor(data, object : MacleRequest.Callback {
            override fun onSuccess(response: String) {
                Log.d("DataSendTask", "uploadOperator success")
                callback?.onSubmitSuccess()
            }

            override fun onFail(code: Int, errorMsg: String) {
                Log.e("DataSendTask", "upload ${reportType.lowercase()} logs fail, will retry next time")
                // data must hold a JSONArray under uploadInfos, as LogUploadTask builds it;
                // otherwise this cast throws inside the failure callback.
                LogDispatcher.getDispatcher().submit(CacheLogTask(reportType, data["uploadInfos"] as JSONArray))
                callback?.fail(errorMsg)
            }
        })
    }
}
