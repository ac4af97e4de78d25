/*
 * Wraps a MacleJsCallback so that results reported from any thread are posted to the main looper.
 * On that thread the companion reporters add an errMsg of "getBackgroundFetchData:ok" or
 * "getBackgroundFetchData:fail" and then pass the result on.
 */
package com.huawei.astp.macle.api

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.huawei.astp.macle.sdk.MacleJsCallback
import org.json.JSONObject

class BackgroundFetchCallback(private val callback: MacleJsCallback): MacleJsCallback {

    override fun fail(outputParams: JSONObject) {
        Handler(Looper.getMainLooper()).post {
            reportFail(outputParams, callback)
        }

    }

    companion object {

        fun reportFail(outputParams: JSONObject, callback: MacleJsCallback) {
            Log.d(BackgroundFetchApi.API_NAME, "fail")
            // This overwrites any errMsg already present, so a detailed message from the fetch is
            // replaced by the plain fail text.
            outputParams.put(
                "errMsg", BackgroundFetchApi.API_NAME + ":fail"
            );
            callback.fail(outputParams)
        }

        fun reportSuccess(outputParams: JSONObject, callback: MacleJsCallback) {
            Log.d(BackgroundFetchApi.API_NAME, "success")
            outputParams.put("errMsg", BackgroundFetchApi.API_NAME + ":ok");

            callback.success(outputParams)
        }
    }

    override fun success(outputParams: JSONObject) {
        Handler(Looper.getMainLooper()).post {
            reportSuccess(outputParams, callback)
        }
    }

}
