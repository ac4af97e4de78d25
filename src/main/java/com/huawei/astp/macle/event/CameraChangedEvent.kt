/*
 * An ON_CAMERA_CHANGED event sent to the listed webviews rather than the loader. dispatch builds
 * the payload on the calling thread, then posts dispatchPageEvent to the main looper with the ids
 * as a JSON array string.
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

@EventAnnotation("ON_CAMERA_CHANGED")
class CameraChangedEvent(
    private val cameraId: String,
    private val webviewIds: JSONArray,
    private val eventName: String,
    private val detail: String,
) : AppEvent {

    override fun name(): String = AppEvent.EventHelper.resolveEventName(this)

    override fun dispatch(activity: Activity, engine: MiniAppEngine) {
        val output = buildPayload(activity)
        Log.i("[event:" + name() + "]", "output: $output")
        Handler(Looper.getMainLooper()).post {
            engine.viewLayer.dispatchPageEvent(name(), webviewIds.toString(), output.toString())
        }

    }

    override fun buildPayload(activity: Activity): JSONObject = JSONObject().apply {
        put("cameraId", cameraId)
        put("eventName", eventName)
        // detail is added only when non-empty and must parse as a JSON object, or the JSONObject
        // constructor throws JSONException here.
        if (!TextUtils.isEmpty(detail)) {
            put("detail", JSONObject(detail))
        }
    }

}
