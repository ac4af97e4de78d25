/*
 * Parses a JSON data-change message into nullable inputId, value and webViewId, plus a cursor. A
 * missing inputId is only logged, and the field stays null. The getString calls can throw
 * JSONException, which the constructor passes on to the caller.
 */
package com.huawei.astp.macle.ui.input

import android.util.Log
import org.json.JSONException
import org.json.JSONObject

class MaInputDataChange @Throws(JSONException::class) constructor(params: JSONObject) {
    private val TAG = "MaInputDataChange"

    var inputId: String? = null
    var value: String? = null
    var cursor: Int = -1
    var webViewId: String? = null

    init{
        if (params.has("inputId")) {
            inputId = params.getString("inputId")
        } else {
            Log.e(TAG, "inputId is null")
        }
        if (params.has("value")) {
            value = params.getString("value")
        }
        if (params.has("webviewId")) {
            webViewId = params.getString("webviewId")
        }
        // Both spellings of the key are accepted. When both are present, "webViewId" is read
        // second and overwrites "webviewId".
        if (params.has("webViewId")) {//兼容不同的协议字段
            webViewId = params.getString("webViewId")
        }
        // Yields -1 when the key is absent or cannot be read as an int.
        cursor = params.optInt("cursor", -1)
    }

    override fun toString(): String {
        return "$TAG(inputId=$inputId, value=$value, cursor=$cursor, webviewId=$webViewId)"
    }
}
