/*
 * An ON_APP_HIDE event with an empty JSON payload. Its name and dispatch repeat the interface
 * defaults, sending it through EventHelper to the loader.
 */
package com.huawei.astp.macle.event

import android.app.Activity
import com.huawei.astp.macle.engine.MiniAppEngine
import org.json.JSONObject

@EventAnnotation("ON_APP_HIDE")
class AppHideEvent : AppEvent {

    override fun name(): String = AppEvent.EventHelper.resolveEventName(this)

    override fun dispatch(activity: Activity, engine: MiniAppEngine) =
        AppEvent.EventHelper.dispatch(this, activity, engine)

    override fun buildPayload(activity: Activity): JSONObject = JSONObject()
}
