/*
 * Reports the device network type and a signal strength to the mini-program under the name
 * getNetworkType. simpleInvoke asks getNetworkInfo for a two-element array, unpacks it by position
 * and hands the values to notifySuccess. Any exception on that path, including a failed cast while
 * unpacking, is turned into a call to notifyFail.
 */
package com.huawei.astp.macle.api

import android.app.Activity
import android.util.Log
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.util.NetworkUtils
import org.json.JSONObject

/**
 * 实现接口：
 * GetNetworkTypeApi:获取网络类型
 */
@MacleNativeApiName("getNetworkType")
object GetNetworkTypeApi: MacleNativeApi {
    private var logTag = "[API:getNetworkType]"

    /**
     * 根据当前网络类型获取信号强度
     */
    @JvmStatic
    fun getNetworkInfo(hostActivity: Activity) : Array<Any> {
        val networkType = NetworkUtils.getNetworkType(hostActivity)
        // Picks the strength source from the type string. Exactly "WIFI" reads Wi-Fi strength, and
        // any other type containing an uppercase G (for example "4G") reads mobile strength.
        // Everything else gets the fixed value -115.
        val signalStrength = if (networkType == "WIFI") {
            NetworkUtils.getWifiSignalStrength(hostActivity)
        } else if (networkType.contains('G')) {
            NetworkUtils.getMobileSignalStrength(hostActivity)
        } else {
            -115
        }
        Log.d(logTag, "networkInfo[networkType]: " + networkType)
        Log.d(logTag, "networkInfo[signalStrength]: " + signalStrength)
        // Element 0 is the type String and element 1 the strength. simpleInvoke casts them back in
        // that order, so the order here must not change.
        return arrayOf(networkType, signalStrength)
    }

    /**
     * 返回错误信息
     */
    fun notifyFail(errorMsg: String, callback: MacleJsCallback) {
        Log.d(logTag, "getNetworkType fail")
        val result = JSONObject()
        // The text is prefixed, so when simpleInvoke passes "fail" the caller sees
        // "getNetworkType:fail".
        result.put("errMsg", "getNetworkType:" + errorMsg)
        callback.fail(result)
    }

    /**
     * 成功返回网络类型和信号强度
     */
    fun notifySuccess(networkType:String, signalStrength:Int, callback: MacleJsCallback) {
        val result = JSONObject()
        result.put("networkType", networkType)
        result.put("signalStrength", signalStrength)
        result.put("errMsg", "getNetworkType:ok")
        Log.d(logTag, "getNetworkType success, result: " + result)
        callback.success(result)
    }

    override fun simpleInvoke(
        context: MacleNativeApiContext,
        params: JSONObject,
        callback: MacleJsCallback
    ) {
        try {
            val activity = context.macleGui.hostActivity
            val networkInfo = getNetworkInfo(activity)
            // 获取网络类型
            val networkType = networkInfo[0] as String
            // 获取信号强度
            val signalStrength = networkInfo[1] as Int
            // 成功返回网络类型和信号强度
            notifySuccess(networkType, signalStrength, callback)
        } catch(e:Exception) {
            notifyFail("fail", callback)
        }
    }
}
