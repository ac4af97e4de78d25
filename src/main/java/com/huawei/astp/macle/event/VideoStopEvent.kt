/*
 * Tells the given web views that a video player stopped. The payload holds only the player id
 * under "videoPlayerId". dispatch builds and logs it on the calling thread, and handleEvent
 * forwards the event name, ids and payload text to the view layer on the main thread.
 */
package com.huawei.astp.macle.event

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.huawei.astp.macle.engine.MiniAppEngine
import org.json.JSONArray
import org.json.JSONObject

@EventAnnotation("ON_VIDEO_STOP")
class VideoStopEvent(private val videoId: String, private val webviewIds: JSONArray) :
    AppEvent {

    override fun buildPayload(activity: Activity): JSONObject {
        return JSONObject().apply {
            put("videoPlayerId", videoId)
        }
    }

    override fun name(): String {
        return AppEvent.EventHelper.resolveEventName(this)
    }

    override fun dispatch(activity: Activity, engine: MiniAppEngine) {
        val nameLog = "[event:${name()}]"
        // Only the view-layer call is deferred to the main thread. Building and logging the
        // payload happen synchronously in the caller.
        val outputPayload = buildPayload(activity)
        Log.i(nameLog, "output: ${outputPayload}")
        Handler(Looper.getMainLooper()).post { handleEvent(engine, this@VideoStopEvent, outputPayload) }
    }

    companion object {

        private fun handleEvent(
            engine: MiniAppEngine,
            videoStopEvent: VideoStopEvent,
            outputPayload: JSONObject
        ) {
            engine.viewLayer.dispatchPageEvent(
                videoStopEvent.name(),
                videoStopEvent.webviewIds.toString(),
                outputPayload.toString()
            )
        }
    }
}
