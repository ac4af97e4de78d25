/*
 * An ON_CHECK_FOR_UPDATE event telling the mini app, through EventHelper and the loader, whether
 * an update exists, as {"hasUpdate": true} or false.
 */
package com.huawei.astp.macle.event

import android.app.Activity
import com.huawei.astp.macle.engine.MiniAppEngine
import org.json.JSONObject

@EventAnnotation("ON_CHECK_FOR_UPDATE")
class CheckForUpdateEvent(val hasUpdate: Boolean) : AppEvent {
    /**
     * Computed at construction from the annotation name.
     */
    val logTag: String = "[event:" + name() + "]"

    override fun name(): String = AppEvent.EventHelper.resolveEventName(this)

    override fun dispatch(activity: Activity, engine: MiniAppEngine) =
        AppEvent.EventHelper.dispatch(this, activity, engine)

    override fun buildPayload(activity: Activity): JSONObject {
        return JSONObject().apply {
            put("hasUpdate", hasUpdate)
        }
    }
}
