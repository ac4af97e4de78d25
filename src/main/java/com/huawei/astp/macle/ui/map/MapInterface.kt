package com.huawei.astp.macle.ui.map

import com.huawei.astp.macle.sdk.MacleJsCallback
import org.json.JSONObject

/**
 * The map commands a page sends to its native map, each answered through its callback.
 */
interface MapInterface {
    fun insertMap(param: JSONObject, callback: MacleJsCallback?)
    fun removeMap(param: JSONObject, callback: MacleJsCallback?)
    fun updateMap(param: JSONObject, callback: MacleJsCallback?)
    fun addMarkers(param: JSONObject, callback: MacleJsCallback?)
    fun removeMarkers(param: JSONObject, callback: MacleJsCallback?)
    fun moveToLocation(param: JSONObject, callback: MacleJsCallback?)
}
