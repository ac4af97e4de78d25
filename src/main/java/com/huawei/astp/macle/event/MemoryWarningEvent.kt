/*
 * Carries a memory-warning level as the single payload field "level". Delivery is left to
 * AppEvent.EventHelper.dispatch instead of posting to particular web views.
 */
package com.huawei.astp.macle.event

import android.app.Activity
import com.huawei.astp.macle.engine.MiniAppEngine
import org.json.JSONObject

@EventAnnotation("ON_MEMORY_WARNING")
class MemoryWarningEvent(private val level: Int) : AppEvent {

    override fun buildPayload(activity: Activity): JSONObject {
        return JSONObject().apply {
            put("level", level)
        }
    }

    override fun name(): String {
        return AppEvent.EventHelper.resolveEventName(this)
    }

    override fun dispatch(activity: Activity, engine: MiniAppEngine) {
        AppEvent.EventHelper.dispatch(this@MemoryWarningEvent, activity, engine)
    }
}
