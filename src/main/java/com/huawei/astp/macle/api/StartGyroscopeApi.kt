/*
 * Handles "startGyroscope". It refuses when a MaBaseActivity host already holds a sensor manager,
 * and it accepts "interval" only as game, ui or normal. It registers a GyroscopeListener on the
 * default gyroscope at the matching delay, then stores the manager and listener on the activity so
 * that stopGyroscope can unregister them later. Every failure goes through reportFail, which logs
 * it and sends an errMsg prefixed with "startGyroscope:".
 */
package com.huawei.astp.macle.api

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.util.Log
import com.huawei.astp.macle.R
import com.huawei.astp.macle.api.listener.GyroscopeListener
import com.huawei.astp.macle.sdk.MacleJsCallback
import com.huawei.astp.macle.sdk.MacleNativeApi
import com.huawei.astp.macle.sdk.MacleNativeApiContext
import com.huawei.astp.macle.sdk.MacleNativeApiName
import com.huawei.astp.macle.ui.MaBaseActivity
import org.json.JSONObject

@MacleNativeApiName("startGyroscope")
object StartGyroscopeApi : MacleNativeApi {
    var TAG = "[API:startGyroscope]"

    /**
     * Maps the interval names from script to SensorManager delay constants. Its keys are also the
     * only accepted interval values.
     */
    private val MODE_MAP = mapOf(
        "game" to SensorManager.SENSOR_DELAY_GAME,
        "ui" to SensorManager.SENSOR_DELAY_UI,
        "normal" to SensorManager.SENSOR_DELAY_NORMAL
    )

    private fun reportFail(message: String, jsCallback: MacleJsCallback) {
        Log.i(TAG, "startGyroscope fail:$message")
        val result = JSONObject()
        result.put("errMsg", "startGyroscope:$message")
        jsCallback.fail(result)
    }

    private fun reportSuccess(jsCallback: MacleJsCallback) {
        Log.i(TAG, "startGyroscope success")
        val result = JSONObject()
        result.put("errMsg", "startGyroscope:ok")
        jsCallback.success(result)
    }

    private fun getModeValue(mode: String): Int {
        // This is called only after interval has been checked against MODE_MAP's keys, so the
        // lookup finds a value.
        return MODE_MAP[mode]!!
    }

    /**
     * Set at the start of every call and read by buildParameterError. Because it is a field of a
     * singleton object, it holds the context of the most recent call.
     */
    private lateinit var apiContext: MacleNativeApiContext
    private fun buildParameterError(str: String): String {
        return "fail ${apiContext.macleGui.hostActivity.getString(R.string.startGyroscopeParameterError)} $str"
    }

    override fun simpleInvoke(
        apiContext: MacleNativeApiContext,
        jsonParams: JSONObject,
        jsCallback: MacleJsCallback
    ) {
        this.apiContext = apiContext
        Log.i(TAG, "input: $jsonParams")
        val activity = apiContext.macleGui.hostActivity
        // A non-null sensorManager on the activity marks a gyroscope that was started and not yet
        // stopped.
        if (activity is MaBaseActivity && activity.sensorManager != null) {
            reportFail(
                "fail ${
                    apiContext.macleGui.hostActivity.getString(R.string.gyroscopeSensorHaveEnabled)
                }",  jsCallback
            )
            return
        }
        val interval = try {
            // A missing key throws, so interval defaults to "normal". A value that is present but
            // not a string, such as 5 or null, fails below.
            jsonParams["interval"]
        } catch (e: Exception) {
            "normal"
        }
        if(interval !is String) {
            val shouldBeString = apiContext.macleGui.hostActivity.getString(R.string.shouldBeString)
            reportFail(
                buildParameterError(shouldBeString), jsCallback)
            apiContext.macleGui.hostActivity.getString(R.string.cancel)
            return
        }
        val keys = MODE_MAP.keys
        if (!keys.contains(interval)) {
            val gyroscopeParameterError =
                apiContext.macleGui.hostActivity.getString(R.string.gyroscopeParameterError)
            reportFail(
                buildParameterError(gyroscopeParameterError), jsCallback)
            return
        }
        val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        val listener = GyroscopeListener(activity)

        val mode = getModeValue(interval)
        // registerListener returns false when it cannot register the listener. A missing gyroscope
        // or a false result both lead to fail.
        if (gyro == null || !sensorManager.registerListener(listener, gyro, mode)) {
            reportFail("fail", jsCallback)
            return
        }

        if (activity is MaBaseActivity) {
            activity.sensorManager = sensorManager
            activity.sensorListener = listener
        }

        reportSuccess(jsCallback)

    }
}
