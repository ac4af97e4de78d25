/*
 * An ON_GYROSCOPE_CHANGE event forwarding one sensor reading to the loader through EventHelper.
 */
package com.huawei.astp.macle.event

import android.app.Activity
import android.hardware.SensorEvent
import com.huawei.astp.macle.engine.MiniAppEngine
import org.json.JSONObject

@EventAnnotation("ON_GYROSCOPE_CHANGE")
class GyroscopeChangeEvent(val sensorEvent: SensorEvent) : AppEvent {

    override fun name(): String = AppEvent.EventHelper.resolveEventName(this)

    override fun dispatch(activity: Activity, engine: MiniAppEngine) =
        AppEvent.EventHelper.dispatch(this, activity, engine)

    /**
     * values[0], values[1] and values[2] become x, y and z, so the event must carry at least three
     * values.
     */
    override fun buildPayload(activity: Activity): JSONObject = JSONObject().apply {
        put("x", sensorEvent.values[0])
        put("y", sensorEvent.values[1])
        put("z", sensorEvent.values[2])
    }
}
