/*
 * Answers getBatteryInfo. simpleInvoke reads the current battery broadcast through
 * getBatteryStatus, which turns it into a percentage and a charging flag. It reports them with
 * errMsg "getBatteryInfo:ok". Any exception on the way becomes a fail with errMsg
 * "getBatteryInfo:fail". getBatteryStatus returns a two-element array, and simpleInvoke casts it
 * back by index.
 */
package com.huawei.astp.macle.api

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.util.Log
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import org.json.JSONObject

@MacleNativeApiName("getBatteryInfo")
class BatteryInfoApi: MacleNativeApi {

    fun sendFail(message:String, callback: MacleJsCallback){
        Log.i(LOG_TAG, "getBatteryInfo fail")
        var result=JSONObject()
        result.put("errMsg", "getBatteryInfo:$message")
        callback.fail(result)
    }

    fun sendSuccess(level: Int, isCharging: Boolean, callback: MacleJsCallback){
        var result=JSONObject()
        result.put("level", level)
        result.put("isCharging", isCharging)
        result.put("errMsg", "getBatteryInfo:ok")
        Log.i(LOG_TAG, "getBatteryInfo success, result: $result")
        callback.success(result)
    }

    override fun simpleInvoke(
        context: MacleNativeApiContext, params: JSONObject, callback: MacleJsCallback
    ) {
        try {
            val activity = context.macleGui.hostActivity
            val batteryInfo = getBatteryStatus(activity)
            // The indexes and casts match the order of arrayOf(level, isCharging) in
            // getBatteryStatus.
            val level = batteryInfo[0] as Int
            val isCharging = batteryInfo[1] as Boolean
            sendSuccess(level, isCharging, callback)
        } catch (e: Exception) {
            // Passing "fail" makes the errMsg "getBatteryInfo:fail".
            sendFail("fail", callback)
        }
    }

    companion object {
        val instance = BatteryInfoApi()
        var LOG_TAG: String = "[API:getBatteryInfo]"

        @JvmStatic
        fun getBatteryStatus(activity: Activity): Array<Any?> {
            val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // With a null receiver, registerReceiver registers nothing and returns the last sticky
            // ACTION_BATTERY_CHANGED intent, or null.
            val batteryStatus = activity.registerReceiver(null, intentFilter)
            val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            // Only the charging status counts, so a full battery, a discharging one or a missing
            // status (-1) all give false.
            val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING

            var level = 0
            if (batteryStatus != null) {
                // The level is scaled to a percentage with integer division; for example, level 45
                // with scale 50 gives 45*100/50 = 90. When there is no intent, the level stays 0.
                level =
                    batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / batteryStatus.getIntExtra(
                        BatteryManager.EXTRA_SCALE, -1
                    )
            }

            Log.d(LOG_TAG, "batteryInfo[isCharging]: $isCharging")
            Log.d(LOG_TAG, "batteryInfo[batteryLevel]: $level")
            return arrayOf(level, isCharging)
        }
    }

}
