/*
 * An ON_INPUT_CHANGE event that uses its params object unchanged as the payload. Like the camera
 * change event, it posts dispatchPageEvent to the main looper for the given webview ids instead of
 * using the loader.
 */
package com.huawei.astp.macle.event

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.huawei.astp.macle.engine.MiniAppEngine
import org.json.JSONArray
import org.json.JSONObject

@EventAnnotation("ON_INPUT_CHANGE")
class InputChangeEvent(
    private val params: JSONObject,
    private val webViewIds: JSONArray,
) : AppEvent {
    private val logTag: String = "[event:" + name() + "]"

    override fun name(): String = AppEvent.EventHelper.resolveEventName(this)

    /**
     * The same params instance is serialized only when the posted task runs, so changes made to it
     * before then appear in the output.
     */
    override fun dispatch(activity: Activity, engine: MiniAppEngine) {
        val output = params
        Log.i(logTag, "output: $output,webView: $webViewIds")
        Handler(Looper.getMainLooper()).post {
            engine.viewLayer.dispatchPageEvent(name(), webViewIds.toString(), output.toString())
        }
    }

    override fun buildPayload(activity: Activity): JSONObject = params
}
