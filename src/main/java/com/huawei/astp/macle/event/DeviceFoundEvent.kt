/*
 * Builds the event payload for one found Bluetooth device: a devices array holding that single
 * device as JSON.
 */
package com.huawei.astp.macle.event

import android.app.Activity
import com.huawei.astp.macle.model.BlueToothDevice
import com.huawei.astp.macle.util.JsonUtil
import org.json.JSONArray
import org.json.JSONObject

/**
 * One found Bluetooth device, sent as {"devices":[device]}.
 */
@EventAnnotation("ON_BLUETOOTH_DEVICE_FOUND")
class DeviceFoundEvent(private val device: BlueToothDevice) : AppEvent {
    /**
     * Gson applies the SerializedName keys, so rssi goes out as RSSI.
     */
    override fun buildPayload(activity: Activity): JSONObject =
        JSONObject().put("devices", JSONArray().put(JSONObject(JsonUtil.getGson().toJson(device))))
}
