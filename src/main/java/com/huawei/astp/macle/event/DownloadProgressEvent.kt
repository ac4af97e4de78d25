/*
 * An ON_DOWNLOAD_PROGRESS_UPDATE event reporting one download task's progress to the loader
 * through EventHelper.
 */
package com.huawei.astp.macle.event

import android.app.Activity
import com.huawei.astp.macle.engine.MiniAppEngine
import org.json.JSONObject

@EventAnnotation("ON_DOWNLOAD_PROGRESS_UPDATE")
class DownloadProgressEvent(
    val taskId: String,
    val progress: Int,
    val totalBytesWritten: Long,
    val totalBytesExpectedToWrite: Long
) : AppEvent {
    override fun name(): String = AppEvent.EventHelper.resolveEventName(this)
    override fun dispatch(activity: Activity, engine: MiniAppEngine) =
        AppEvent.EventHelper.dispatch(this, activity, engine)
    /**
     * Values are copied as given. progress is not derived from the byte counts, so 512 of 1024
     * bytes is not checked against a progress of 50.
     */
    override fun buildPayload(activity: Activity): JSONObject = JSONObject().apply {
        put("taskId", taskId)
        put("progress", progress)
        put("totalBytesWritten", totalBytesWritten)
        put("totalBytesExpectedToWrite", totalBytesExpectedToWrite)
    }
}
