/*
 * Discards both success and fail results, for callers that need a MacleJsCallback but want no
 * reply.
 */
package com.huawei.astp.macle.api

import com.huawei.astp.macle.sdk.MacleJsCallback
import org.json.JSONObject

/**
 * 不做任何处理的空回调
 */
object NoopJsCallback : MacleJsCallback {
    override fun success(jsonObject: JSONObject) {}
    override fun fail(jsonObject: JSONObject) {}
}
