/*
 * Forwards every sensor reading to the app registered for the host activity. It logs the first
 * three values, finds the app by the activity's class name, and dispatches a GyroscopeChangeEvent
 * that wraps the raw SensorEvent to that app's engine.
 */
package com.huawei.astp.macle.api.listener

import android.app.Activity
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.util.Log
import com.huawei.astp.macle.event.GyroscopeChangeEvent
import com.huawei.astp.macle.manager.ActivityAppRegistry

/**
 * @description: Gyroscope listener.
 */

class GyroscopeListener(val activity: Activity) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        // Reads indexes 0 to 2 of event.values, so the sensor must report at least three values.
        Log.i("GyroscopeListener-X", event.values[0].toString())
        Log.i("GyroscopeListener-Y", event.values[1].toString())
        Log.i("GyroscopeListener-Z", event.values[2].toString())
        val activityName = activity.javaClass.name;
        // When no app is registered for this activity class, getApp yields null and the reading is
        // dropped without notice.
        ActivityAppRegistry.getApp(activityName)?.dispatchToEngine(
            activity, GyroscopeChangeEvent(sensorEvent = event)
        )
    }

    /**
     * Accuracy changes are ignored; only readings are forwarded.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
