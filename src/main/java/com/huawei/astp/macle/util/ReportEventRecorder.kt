/*
 * Collects timed ReportEvent entries per mini app id and sends them in one batch as a performance
 * report. When the "homePageFirstFinishRender" event arrives, every event buffered for that app is
 * sent through the SDK's event handler, and the app's buffer is then cleared. Both entry points
 * are synchronized on the object.
 */
package com.huawei.astp.macle.util

import com.google.gson.Gson
import com.huawei.astp.macle.model.ReportEvent
import com.huawei.astp.macle.sdk.MacleSdk
import org.json.JSONArray

object ReportEventRecorder {
    val eventsByAppId: MutableMap<String, ArrayList<ReportEvent>> = mutableMapOf<String, ArrayList<ReportEvent>>()

    @Synchronized
    fun queueEvents(
        appId: String,
        events: ArrayList<ReportEvent>
    ) {
        // Events are appended in order to the app's list, and the list is created on first use. An
        // empty list adds nothing and creates no entry.
        for (event in events) {
            if (eventsByAppId.containsKey(appId)) {
                eventsByAppId[appId]?.add(event)
            } else {
                val eventArrayList = ArrayList<ReportEvent>()
                eventArrayList.add(event)
                eventsByAppId[appId] = eventArrayList
            }
        }
    }

    @Synchronized
    fun reportEvent(
        appId: String,
        reportEventName: String,
        startTime: Long,
        pageUrl: String? = null,
        packageName: String? = null
    ) {
        val event = ReportEvent(reportEventName, startTime)
        if (eventsByAppId.containsKey(appId)) {
            eventsByAppId[appId]?.add(event)
        } else {
            val eventArrayList = ArrayList<ReportEvent>()
            eventArrayList.add(event)
            eventsByAppId[appId] = eventArrayList
        }
        // packageName must be non-null for this event name, or the !! throws before the report is
        // sent. Removing the entry afterwards means the next batch for the app starts empty.
        if (reportEventName == "homePageFirstFinishRender") {
            MacleSdk.env().getEventHandler().reportPerformance(
                JSONArray(Gson().toJson(eventsByAppId[appId])),
                appId,
                packageName!!,
                pageUrl,
            )
            eventsByAppId.remove(appId)
        }
    }
}
