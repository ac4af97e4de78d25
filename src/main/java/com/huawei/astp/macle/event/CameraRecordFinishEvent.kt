/*
 * An ON_CAMERA_RECORD_FINISH event carrying the recorded video and thumbnail paths, sent to the
 * loader through EventHelper.
 */
package com.huawei.astp.macle.event

import android.app.Activity
import com.huawei.astp.macle.engine.MiniAppEngine
import org.json.JSONArray
import org.json.JSONObject

@EventAnnotation("ON_CAMERA_RECORD_FINISH")
class CameraRecordFinishEvent(
    private val webviewIds: JSONArray,
    private val tempVideoPath: String,
    private val tempThumbPath: String,
) : AppEvent {

    override fun name(): String = AppEvent.EventHelper.resolveEventName(this)

    override fun dispatch(activity: Activity, engine: MiniAppEngine) =
        AppEvent.EventHelper.dispatch(this, activity, engine)

    override fun buildPayload(activity: Activity): JSONObject = JSONObject().apply {
        // Only the first webview id is reported; an empty array makes JSONArray.get throw
        // JSONException. errMsg is always "stopRecord: ok".
        put("webviewId", webviewIds.get(0))
        put("errMsg", "stopRecord: ok")
        put("tempVideoPath", tempVideoPath)
        put("tempThumbPath", tempThumbPath)
    }


}
