/*
 * Reports a tap at a map coordinate to the given web views. The payload holds mapId, longitude and
 * latitude. It is built and serialized on the calling thread, and only the view-layer dispatch
 * runs on the main thread.
 */
package com.huawei.astp.macle.event

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.huawei.astp.macle.engine.MiniAppEngine
import org.json.JSONArray
import org.json.JSONObject

@EventAnnotation("ON_MAP_TAP")
class MapTapEvent(
    private val mapId: String,
    private val longitude: Double,
    private val latitude: Double,
    private val webviewIds: JSONArray
) : AppEvent {

    override fun buildPayload(activity: Activity): JSONObject {
        return JSONObject().apply {
            put("mapId", mapId)
            // org.json rejects non-finite doubles: a NaN or infinite longitude or latitude makes
            // put throw JSONException. Since dispatch builds the payload, it would fail before
            // anything is posted.
            put("longitude", longitude)
            put("latitude", latitude)
        }
    }

    override fun name(): String {
        return AppEvent.EventHelper.resolveEventName(this)
    }

    override fun dispatch(activity: Activity, engine: MiniAppEngine) {
        val outputPayload = buildPayload(activity)
        Handler(Looper.getMainLooper()).post { handleEvent(engine, this@MapTapEvent, outputPayload) }
    }

    companion object {

        private fun handleEvent(
            engine: MiniAppEngine,
            event: MapTapEvent,
            outputPayload: JSONObject
        ) {
            engine.viewLayer.dispatchPageEvent(
                event.name(),
                event.webviewIds.toString(),
                outputPayload.toString()
            )
        }
    }
}
