/*
 * Reports a tap on a map marker to the given web views. dispatch builds a payload holding mapId
 * and markerId on the calling thread. It then posts handleEvent to the main looper, which passes
 * the event name, the web view ids and the payload to the view layer's page-event dispatch.
 */
package com.huawei.astp.macle.event

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.huawei.astp.macle.engine.MiniAppEngine
import org.json.JSONArray
import org.json.JSONObject

@EventAnnotation("ON_MAP_MARKER_TAP")
class MapMarkerTapEvent(
    private val mapId: String,
    private val markerId: Int,
    private val webviewIds: JSONArray
) : AppEvent {

    override fun buildPayload(activity: Activity): JSONObject {
        return JSONObject().apply {
            put("mapId", mapId)
            put("markerId", markerId)
        }
    }

    override fun name(): String {
        return AppEvent.EventHelper.resolveEventName(this)
    }

    override fun dispatch(activity: Activity, engine: MiniAppEngine) {
        val outputPayload = buildPayload(activity)
        Handler(Looper.getMainLooper()).post { handleEvent(engine, this@MapMarkerTapEvent, outputPayload) }
    }

    companion object {

        private fun handleEvent(
            engine: MiniAppEngine,
            event: MapMarkerTapEvent,
            outputPayload: JSONObject
        ) {
            // The ids and the payload both go across as JSON text. For example, webviewIds holding
            // 1 and 2 is sent as the string [1,2].
            engine.viewLayer.dispatchPageEvent(
                event.name(),
                event.webviewIds.toString(),
                outputPayload.toString()
            )
        }
    }
}
