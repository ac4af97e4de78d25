/*
 * Signals that an update is ready through AppEvent.EventHelper.dispatch. buildPayload always
 * returns an empty JSON object, so the resolved event name alone carries the meaning.
 */
package com.huawei.astp.macle.event

import android.app.Activity
import com.huawei.astp.macle.engine.MiniAppEngine
import org.json.JSONObject

@EventAnnotation("ON_UPDATE_READY")
class UpdateReadyEvent() : AppEvent {

    private val TAG = "[event:${name()}]"

    override fun buildPayload(activity: Activity): JSONObject {
        return JSONObject()
    }

    override fun name(): String {
        return AppEvent.EventHelper.resolveEventName(this)
    }

    override fun dispatch(activity: Activity, engine: MiniAppEngine) {
        AppEvent.EventHelper.dispatch(this@UpdateReadyEvent, activity, engine)
    }
}
