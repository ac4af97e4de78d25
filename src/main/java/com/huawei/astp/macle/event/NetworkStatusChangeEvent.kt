/*
 * Reports connectivity as an isConnected flag plus the networkType string. Delivery is handed to
 * AppEvent.EventHelper.dispatch with the current activity and engine, so no web view ids are
 * named.
 */
package com.huawei.astp.macle.event

import android.app.Activity
import com.huawei.astp.macle.engine.MiniAppEngine
import org.json.JSONObject

@EventAnnotation("ON_NETWORK_STATUS_CHANGE")
class NetworkStatusChangeEvent(
    private val isConnected: Boolean,
    private val networkType: String
) : AppEvent {

    override fun buildPayload(activity: Activity): JSONObject {
        return JSONObject().apply {
            // A Boolean is stored as a JSON true or false, not as a string.
            put("isConnected", isConnected)
            put("networkType", networkType)
        }
    }

    override fun name(): String {
        return AppEvent.EventHelper.resolveEventName(this)
    }

    override fun dispatch(activity: Activity, engine: MiniAppEngine) {
        AppEvent.EventHelper.dispatch(this@NetworkStatusChangeEvent, activity, engine)
    }
}
