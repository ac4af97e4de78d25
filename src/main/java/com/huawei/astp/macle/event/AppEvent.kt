/*
 * Defines app events: each builds a JSON payload from the activity and sends it to the engine's
 * loader under the name in its EventAnnotation. Default members delegate to EventHelper, so an
 * implementation needs only buildPayload.
 */
package com.huawei.astp.macle.event

import android.app.Activity
import android.util.Log
import com.huawei.astp.macle.engine.MiniAppEngine
import org.json.JSONObject

interface AppEvent {
    fun name(): String = EventHelper.resolveEventName(this)
    fun dispatch(activity: Activity, engine: MiniAppEngine) = EventHelper.dispatch(this, activity, engine)
    fun buildPayload(activity: Activity): JSONObject

    object EventHelper {
        fun resolveEventName(event: AppEvent): String =
            event.javaClass.getAnnotation(EventAnnotation::class.java)?.value ?: ""

        fun dispatch(event: AppEvent, activity: Activity, engine: MiniAppEngine) {
            val output = event.buildPayload(activity)
            Log.i("[event:" + event.name() + "]", "output: $output")
            engine.loader.dispatchEvent(event.name(), output.toString())
        }
    }
}
