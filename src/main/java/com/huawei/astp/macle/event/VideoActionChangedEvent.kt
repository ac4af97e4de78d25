/*
 * Reports a video player action to the given web views. The payload holds the player id, the
 * action's eventName and, when present, a parsed detail object. dispatch builds and logs this
 * payload on the calling thread. It then posts handleEvent to the main looper to hand the
 * serialized payload to the view layer.
 */
package com.huawei.astp.macle.event

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.huawei.astp.macle.engine.MiniAppEngine
import org.json.JSONArray
import org.json.JSONObject

@EventAnnotation("ON_VIDEO_ACTION_CHANGED")
class VideoActionChangedEvent(
    private val videoId: String,
    private val webviewIds: JSONArray,
    private val eventName: String,
    private val detail: String
) : AppEvent {

    override fun buildPayload(activity: Activity): JSONObject {
        return JSONObject().apply {
            put("videoPlayerId", videoId)
            put("eventName", eventName)
            // detail is optional. An empty string leaves the key out. Non-empty text must parse as
            // a JSON object: for example, {"a":1} is nested as an object, while malformed text
            // makes JSONObject throw JSONException.
            if (!TextUtils.isEmpty(detail)) {
                put("detail", JSONObject(detail))
            }
        }
    }

    override fun name(): String {
        return AppEvent.EventHelper.resolveEventName(this)
    }

    override fun dispatch(activity: Activity, engine: MiniAppEngine) {
        val nameLog = "[event:${name()}]"
        // The payload is built before logging and posting, so a bad detail fails here on the
        // caller's thread, and nothing is logged or sent to the view layer.
        val outputPayload = buildPayload(activity)
        Log.i(nameLog, "output: ${outputPayload}")
        Handler(Looper.getMainLooper()).post { handleEvent(engine, this@VideoActionChangedEvent, outputPayload) }
    }

    companion object {

        private fun handleEvent(
            engine: MiniAppEngine,
            event: VideoActionChangedEvent,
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
