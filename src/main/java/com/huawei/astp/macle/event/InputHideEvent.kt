/*
 * Passes an input-hide notification to the given web views. The params string is forwarded as is,
 * and the call into the view layer is posted onto the main thread.
 */
package com.huawei.astp.macle.event

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.huawei.astp.macle.engine.MiniAppEngine
import org.json.JSONArray
import org.json.JSONObject

@EventAnnotation("ON_INPUT_HIDE")
class InputHideEvent(val params: String, val webViewIds: JSONArray) : AppEvent {

    override fun buildPayload(activity: Activity): JSONObject {
        // The JSONObject constructor throws JSONException if params is not a valid JSON object.
        return JSONObject(params)
    }

    override fun name(): String {
        return AppEvent.EventHelper.resolveEventName(this)
    }

    /**
     * dispatch never calls buildPayload, so params is not parsed here. The log shows only its
     * UTF-8 byte length, not its content.
     */
    override fun dispatch(activity: Activity, engine: MiniAppEngine) {
        val nameLog = "[event:${name()}]"
        Log.i(nameLog, "output len = : ${params.toByteArray().size}, webView: $webViewIds")
        Handler(Looper.getMainLooper()).post { handleEvent(engine, this@InputHideEvent) }
    }

    companion object {

        private fun handleEvent(engine: MiniAppEngine, event: InputHideEvent) {
            engine.viewLayer.dispatchPageEvent(
                event.name(),
                event.webViewIds.toString(),
                event.params
            )

        }
    }
}
