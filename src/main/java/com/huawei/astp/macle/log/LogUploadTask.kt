/*
 * Sends one merged batch of statistics through MacleApiRequests.reportStatistic and reacts to the
 * callback. On success the batch is only logged, since CacheFlushTask has already cleared it from
 * the store. On failure the same batch is queued on the log executor as a CacheLogTask, which
 * keeps it under "cache_log" so the next flush resends it together with newer entries.
 */
package com.huawei.astp.macle.log

import android.util.Log
import com.huawei.astp.macle.sdk.MacleRequest
import com.huawei.astp.macle.sdkimpl.SdkInstanceHolder
import com.huawei.astp.macle.util.MacleApiRequests
import org.json.JSONArray
import java.util.Locale

internal class LogUploadTask : Runnable {
    private val reportType: String
    private val data: JSONArray

    /**
     * 上传任务，构造时输入参数
     *
     * @param reportType 类型
     * @param data       上报的数据
     */
    constructor(reportType: String, data: JSONArray) {
        this.reportType = reportType
        this.data = data
    }

    override fun run() {
        MacleApiRequests.reportStatistic(
            data,
            object : MacleRequest.Callback {
                // There is no retry limit: every failed upload is cached again and resent on each
                // later flush.
                override fun onFail(errorCode: Int, errorMsg: String) {
                    Log.e("DataSendTask", "upload " + reportType.lowercase(Locale.ROOT) + " logs fail, will retry next time")
                    SdkInstanceHolder.instance.getContext()
                    LogManager.getLogExecutor().addTask(CacheLogTask(reportType, data))
                }

                override fun onSuccess(response: String) {
                    Log.d("DataSendTask", "uploadOperator success")
                }
            }
        )
    }
}
