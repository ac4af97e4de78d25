/*
 * Adds to MacleJsCallback a preload hook that takes a nullable JSON object.
 */
package com.huawei.astp.macle.sdk

import org.json.JSONObject

interface MacleRequestCallBack: MacleJsCallback{
    fun preload(result: JSONObject?)
}
