/*
 * An ON_APP_SHOW event with an empty JSON payload, sent to the engine's loader through
 * EventHelper.
 */
package com.huawei.astp.macle.event

import android.app.Activity
import com.huawei.astp.macle.engine.MiniAppEngine
import org.json.JSONObject

@EventAnnotation("ON_APP_SHOW")
class AppShowEvent : AppEvent {
    /**
     * Set during construction from name(), which reads only the class annotation.
     */
    private val logTag: String = "[event:" + name() + "]"

    override fun name(): String = AppEvent.EventHelper.resolveEventName(this)

    override fun dispatch(activity: Activity, engine: MiniAppEngine) =
        AppEvent.EventHelper.dispatch(this, activity, engine)

    override fun buildPayload(activity: Activity): JSONObject = JSONObject()

}
